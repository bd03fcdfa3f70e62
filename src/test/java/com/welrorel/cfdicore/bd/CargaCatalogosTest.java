/*
 * Builds a small catalog workbook with Apache POI in a temp folder and runs the loader task
 * through reflection. It then reads the rows back with CatalogosDAO from the database set up by
 * BDTest.configurar. The task and its properties class are reached by name in another package, so
 * their constructors and call method are opened with setAccessible. The workbook is loaded twice
 * to check that a reload replaces rows instead of duplicating them.
 */
package com.welrorel.cfdicore.bd;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.objects.Respuesta;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * La tarea de carga de catálogos lee un libro .xls con hojas al estilo del SAT y CatalogosDAO halla sus filas.
 */
class CargaCatalogosTest {

    private static final String PAQUETE = "com.welrorel.cfdicorasa.herramientas.cargadorcatalogos.";

    @BeforeAll
    static void antes() throws Exception {
        BDTest.configurar();
    }

    /** Una hoja con título, la fila de encabezados en {@code fila} y los datos debajo (fechas como celdas de fecha). */
    private static void hoja(HSSFWorkbook wb, String nombre, int fila, String[] encabezados, Object[][] datos) {
        Sheet s = wb.createSheet(nombre);
        // Row 0 holds a title made from the sheet name without its first two characters, e.g.
        // "c_Moneda" gives "Catálogo Moneda". The loader must skip rows above the header.
        s.createRow(0).createCell(0).setCellValue("Catálogo " + nombre.substring(2));
        CellStyle fecha = wb.createCellStyle();
        // Dates are written as real date cells with this format, so the loader has to read date
        // values, not text.
        fecha.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy"));
        Row h = s.createRow(fila);
        for (int i = 0; i < encabezados.length; i++) {
            h.createCell(i).setCellValue(encabezados[i]);
        }
        for (Object[] d : datos) {
            // ++fila puts the first data row right below the header. With the header at row 3, the
            // data goes to rows 4, 5 and 6.
            Row r = s.createRow(++fila);
            for (int i = 0; i < d.length; i++) {
                if (d[i] instanceof LocalDate) {
                    Cell c = r.createCell(i);
                    c.setCellValue(java.sql.Date.valueOf((LocalDate) d[i]));
                    c.setCellStyle(fecha);
                } else if (d[i] != null) {
                    r.createCell(i).setCellValue(d[i].toString());
                }
            }
        }
    }

    /**
     * Creates the properties object with its no-argument constructor and the task with the file
     * and those properties. It then runs call on the current thread and returns its Respuesta.
     */
    private static Respuesta cargar(File xls) throws Exception {
        Class<?> propsClass = Class.forName(PAQUETE + "CargadorCatalogosProperties");
        Constructor<?> pc = propsClass.getDeclaredConstructor();
        pc.setAccessible(true);
        Constructor<?> tc = Class.forName(PAQUETE + "CargadorCatalogosTask").getDeclaredConstructor(File.class, propsClass);
        tc.setAccessible(true);
        Object task = tc.newInstance(xls, pc.newInstance());
        Method call = task.getClass().getDeclaredMethod("call");
        call.setAccessible(true);
        return (Respuesta) call.invoke(task);
    }

    @Test
    void cargaDosHojasYLasHallaCatalogosDAO(@TempDir Path dir) throws Exception {
        LocalDate inicio = LocalDate.of(2017, 1, 1);
        File xls = dir.resolve("catCFDI.xls").toFile();
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            // The two sheets put their headers at rows 3 and 4, so the loader cannot assume a
            // fixed header row.
            hoja(wb, "c_FormaPago", 3,
                    new String[]{"c_FormaPago", "Descripción", "Bancarizado", "Fecha inicio de vigencia", "Fecha fin de vigencia"},
                    new Object[][]{{"03", "Transferencia electrónica de fondos", "Sí", inicio, null},
                            {"01", "Efectivo", "No", inicio, null},
                            {"01", "Efectivo repetido", "No", inicio, null}});
            hoja(wb, "c_Moneda", 4,
                    new String[]{"c_Moneda", "Descripción", "Decimales", "Porcentaje variación", "Fecha inicio de vigencia",
                            "Fecha fin de vigencia"},
                    new Object[][]{{"MXN", "Peso Mexicano", "2", "500%", inicio, null},
                            {"USD", "Dolar americano", "2", "500%", inicio, LocalDate.of(2030, 12, 31)}});
            wb.write(out);
        }

        for (int vez = 0; vez < 2; vez++) {   // volver a cargar el mismo libro reemplaza las filas
            Respuesta r = cargar(xls);
            assertTrue(r.isExito(), r.toString());
            // Each load succeeds yet reports two detailed errors, with the same count on the
            // second pass.
            assertEquals(2, r.getErroresDetallados().size(), r.toString());
        }

        List<c_FormaPago> formas = CatalogosDAO.getCatalogo(c_FormaPago.class);
        // Only two forma de pago rows remain after two loads. The list comes back with 01 first,
        // still holding the first description, so the repeated clave was not loaded.
        assertEquals(2, formas.size());
        assertEquals("01", formas.get(0).getC_FormaPago());
        assertEquals("Efectivo", formas.get(0).getDescripcion());
        assertEquals(inicio, formas.get(0).getFechaInicial());
        assertNull(formas.get(0).getFechaFinal());
        formas.removeIf(f -> f.getC_FormaPago().equals("01"));

        // Lookup by key returns the single row, or null for an unknown key.
        c_Moneda usd = CatalogosDAO.getCatalogo(c_Moneda.class, "USD");
        assertEquals("Dolar americano", usd.getDescripcion());
        assertEquals("2", usd.getDecimales());
        assertEquals(LocalDate.of(2030, 12, 31), usd.getFechaFinal());
        assertNull(CatalogosDAO.getCatalogo(c_Moneda.class, "ZZZ"));
    }
}
