package com.welrorel.cfdicorasa.herramientas.consultacreditos;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.PacStub;

/**
 * Consulta de créditos: la ventana lista, para cada sucursal de la configuración (Sistema/config.xml), los créditos
 * que da el PAC de prueba; una sucursal con credenciales malas no aparece. Corre con pantalla (xvfb-run -a).
 */
class ConsultaCreditosTest {

    static final String RFC = "CRE010101AB1";
    static PacStub prod, fel;

    @BeforeAll
    static void antes() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException yaIniciado) {
            // el toolkit ya estaba iniciado
        }
        Platform.setImplicitExit(false);
        prod = new PacStub(0, 10, "C1:cuenta:secreto").start();
        fel = new PacStub(0, 7, "C2:otra:clave").start();
        System.setProperty("pac.PROD.url", "http://127.0.0.1:" + prod.getPort() + "/pac");
        System.setProperty("pac.FEL.url", "http://127.0.0.1:" + fel.getPort() + "/pac");

        ConfiguracionEmpresaCFDi ce = new ConfiguracionEmpresaCFDi(31, RFC, "CREDITOS DE PRUEBA");
        ce.addSucursal(sucursal(1, "Matriz", "PROD", "C1", "cuenta", "secreto"));
        ce.addSucursal(sucursal(2, "Norte", "FEL", "C2", "otra", "clave"));
        ce.addSucursal(sucursal(3, "Sur", "PROD", "C1", "cuenta", "equivocada"));
        ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();
        c.addEmpresa(ce);
        c.escribirConfiguracion(ConfiguracionCFDi.location);
        assertTrue(new File(ConfiguracionCFDi.location).isFile());
    }

    @AfterAll
    static void despues() throws Exception {
        ConfiguracionCFDi.getInstance().removeEmpresa(RFC);
        prod.stop();
        fel.stop();
    }

    static ConfiguracionSucursalCFDi sucursal(int id, String nombre, String pac, String contrato, String cuenta, String pass) {
        ConfiguracionSucursalCFDi cs = new ConfiguracionSucursalCFDi(id, 31, nombre, nombre);
        cs.setPAC(pac);
        cs.setServicio("Timbrador");
        cs.setContratoCSD(contrato, pac);
        cs.setCuentaCSD(cuenta, pac);
        cs.setContraseñaCSD(pass, pac);
        return cs;
    }

    @Test
    @SuppressWarnings("unchecked")
    void listaLosCreditosDeCadaSucursal() throws Exception {
        FutureTask<Map<String, Long>> t = new FutureTask<>(() -> {
            FXMLLoader loader = new FXMLLoader();
            Parent root = loader.load(ConsultaCreditosController.class.getResource("/fxml/ConsultaCreditos.fxml").openStream());
            new Stage().setScene(new Scene(root));
            Map<String, Long> filas = new TreeMap<>();
            ((TableView<TablaConsultaCreditos>) loader.getNamespace().get("tabla")).getItems().stream()
                    .filter(f -> f.rfcProperty().get().equals(RFC))
                    .forEach(f -> filas.put(f.sucursalProperty().get(), f.restantesProperty().get()));
            return filas;
        });
        Platform.runLater(t);
        assertEquals(Map.of("Matriz", 10L, "Norte", 7L), t.get(30, TimeUnit.SECONDS));
    }
}
