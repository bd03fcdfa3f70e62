/*
 * Drives the catalog loader window end to end: it writes a small .xls workbook with Apache POI and
 * a plain text file into a temporary folder, opens the view hidden, and reaches its controls
 * through the FXML namespace by fx:id. Each load is started on the JavaFX thread and its outcome
 * read from the dialog the window shows, then the database is checked through CatalogosDAO. The
 * order matters: a successful load comes first, so the final count of 5 shows that the rejected
 * text file and the missing file left the catalog unchanged.
 */
package com.welrorel.cfdicorasa.herramientas.cargadorcatalogos;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicore.bd.BDTest;
import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_TipoDeComprobante;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cargador de catálogos por su ventana, contra MariaDB (cfdicorasa en 127.0.0.1, corasa/corasa): carga un libro .xls
 * y rechaza con un mensaje un archivo que no existe o no es .xls. Corre con xvfb-run -a.
 */
class CargadorCatalogosTest {

    /**
     * Static so one folder is injected before antes and shared by the whole class.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void antes() throws Exception {
        // JavaFX must be running before Ventanas.abrir builds any stage.
        Ventanas.iniciar();
        BDTest.configurar();
    }

    /** Escribe la ruta en la ventana, oprime "Cargar Catálogo" y devuelve el mensaje que muestra. */
    static String cargar(Map<String, Object> ns, File archivo) throws Exception {
        // Text and click go in one runnable so the path is set before the button fires; the call
        // does not wait, and Ventanas.dialogo then polls until the message dialog opens and closes
        // it with OK.
        Platform.runLater(() -> {
            ((TextField) ns.get("rutaTxt")).setText(archivo.getPath());
            ((Button) ns.get("carga")).fire();
        });
        return Ventanas.dialogo();
    }

    @Test
    void cargaElLibroYRechazaArchivosQueNoSonXls() throws Exception {
        File xls = dir.resolve("catTipos.xls").toFile();
        // Both resources close when the block ends, after the workbook has been written.
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            Sheet s = wb.createSheet("c_TipoDeComprobante");
            // The first row is the header, followed by five catalog codes; they are written from
            // row index 4, so the header lands on the fifth sheet row.
            String[][] filas = {{"c_TipoDeComprobante", "Descripción", "Valor máximo", "Fecha inicio de vigencia", "Fecha fin de vigencia"},
                    {"I", "Ingreso", "NS", "01/01/2022", ""}, {"E", "Egreso", "NS", "01/01/2022", ""},
                    {"T", "Traslado", "0", "01/01/2022", ""}, {"N", "Nómina", "NS", "01/01/2022", ""},
                    {"P", "Pago", "0", "01/01/2022", ""}};
            for (int i = 0; i < filas.length; i++) {
                Row r = s.createRow(i + 4);
                for (int j = 0; j < filas[i].length; j++) {
                    r.createCell(j).setCellValue(filas[i][j]);
                }
            }
            wb.write(out);
        }
        File txt = dir.resolve("catalogo.txt").toFile();
        // Pipe-separated text instead of a workbook, used to check that a non-.xls file is
        // rejected.
        Files.writeString(txt.toPath(), "c_TipoDeComprobante|Descripción\nI|Ingreso\n");

        Map<String, Object> ns = Ventanas.abrir("/fxml/CargadorCatalogos.fxml").getNamespace();
        // Sin haber elegido ni escrito una ruta.
        Platform.runLater(((Button) ns.get("carga"))::fire);
        assertTrue(Ventanas.dialogo().startsWith("No se ha encontrado el archivo."));

        String ok = cargar(ns, xls);
        // (?s) lets .* cross line breaks, so the summary may list counts per sheet on separate
        // lines; it must show c_TipoDeComprobante followed by 5 registros.
        assertTrue(ok.startsWith("Se han cargado") && ok.matches("(?s).*c_TipoDeComprobante\\s+5 registros.*"), ok);
        assertEquals(1.0, ((ProgressBar) ns.get("progres")).getProgress());
        // Read through enFx on the JavaFX thread; the button must be enabled again once the load
        // finishes.
        assertFalse(Ventanas.enFx(((Button) ns.get("carga"))::isDisabled));
        // Codes are sorted before joining, so the result does not depend on the order the DAO
        // returns them.
        assertEquals("E,I,N,P,T", CatalogosDAO.getCatalogo(c_TipoDeComprobante.class).stream().map(c_TipoDeComprobante::getC_TipoDeComprobante)
                        .sorted().collect(Collectors.joining(",")));
        assertEquals("Nómina", CatalogosDAO.getCatalogo(c_TipoDeComprobante.class, "N").getDescripcion());

        String malo = cargar(ns, txt);
        assertTrue(malo.startsWith("Ocurrió un error al cargar los catálogos."), malo);
        assertFalse(Ventanas.enFx(((Button) ns.get("carga"))::isDisabled));
        assertTrue(cargar(ns, new File(dir.toFile(), "noExiste.xls")).startsWith("No se ha encontrado el archivo."));
        // Still exactly the five rows from the workbook after both failed loads.
        assertEquals(5, CatalogosDAO.getCatalogo(c_TipoDeComprobante.class).size());
    }
}
