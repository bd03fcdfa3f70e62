/*
 * Checks that the credit query window lists the credits of each configured branch. Two PacStub
 * servers stand in for PROD and FEL, and system properties point those PAC names at them. A
 * company of four branches is added to the shared configuration: two with valid credentials, one
 * with a wrong password and one with no PAC. The test captures the controller's log while the
 * window opens, then keeps only this company's rows. Afterwards the company is removed and the
 * stubs stopped.
 */
package com.welrorel.cfdicorasa.herramientas.consultacreditos;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;

import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableView;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.PacStub;

/**
 * Consulta de créditos: la ventana lista los créditos que da el PAC de prueba para cada sucursal de Sistema/config.xml;
 * una con credenciales malas no aparece, y una sin PAC tampoco pero queda en el log. Corre con xvfb-run -a.
 */
class ConsultaCreditosTest {

    static final String RFC = "CRE010101AB1";
    static PacStub prod, fel;

    @BeforeAll
    static void antes() throws Exception {
        Ventanas.iniciar();
        // Port 0 is read back through getPort; the 10 and 7 match the credit counts the test
        // expects for Matriz and Norte.
        prod = new PacStub(0, 10, "C1:cuenta:secreto").start();
        fel = new PacStub(0, 7, "C2:otra:clave").start();
        // These properties send each PAC name to its stub.
        System.setProperty("pac.PROD.url", "http://127.0.0.1:" + prod.getPort() + "/pac");
        System.setProperty("pac.FEL.url", "http://127.0.0.1:" + fel.getPort() + "/pac");

        ConfiguracionEmpresaCFDi ce = new ConfiguracionEmpresaCFDi(31, RFC, "CREDITOS DE PRUEBA");
        ce.addSucursal(sucursal(1, "Matriz", "PROD", "C1", "cuenta", "secreto"));
        ce.addSucursal(sucursal(2, "Norte", "FEL", "C2", "otra", "clave"));
        // Sur uses PROD with a wrong password and is expected to be missing from the rows.
        ce.addSucursal(sucursal(3, "Sur", "PROD", "C1", "cuenta", "equivocada"));
        ce.addSucursal(new ConfiguracionSucursalCFDi(4, 31, "Oeste", "Oeste")); // sin PAC elegido
        ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();
        c.addEmpresa(ce);
        c.escribirConfiguracion(ConfiguracionCFDi.location);
    }

    @AfterAll
    static void despues() throws Exception {
        // The company is removed so it does not stay in the shared configuration.
        ConfiguracionCFDi.getInstance().removeEmpresa(RFC);
        prod.stop();
        fel.stop();
    }

    /**
     * The contract, account and password are all stored under the branch's own PAC key; every
     * branch belongs to company 31.
     */
    static ConfiguracionSucursalCFDi sucursal(int id, String nombre, String pac, String contrato, String cuenta, String pass) {
        ConfiguracionSucursalCFDi cs = new ConfiguracionSucursalCFDi(id, 31, nombre, nombre);
        cs.setPAC(pac);
        cs.setContratoCSD(contrato, pac);
        cs.setCuentaCSD(cuenta, pac);
        cs.setContraseñaCSD(pass, pac);
        return cs;
    }

    @Test
    @SuppressWarnings("unchecked")
    void listaLosCreditosDeCadaSucursal() throws Exception {
        StringWriter log = new StringWriter();
        // The appender is attached only while the window opens and is removed in finally, even if
        // abrir throws.
        WriterAppender a = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(ConsultaCreditosController.class).addAppender(a);
        FXMLLoader loader;
        try {
            loader = Ventanas.abrir("/fxml/ConsultaCreditos.fxml");
        } finally {
            Logger.getLogger(ConsultaCreditosController.class).removeAppender(a);
        }
        // La sucursal que no se pudo consultar queda en el log.
        assertTrue(log.toString().contains("sucursal Oeste"), log.toString());
        // Rows are filtered by this RFC, so other companies in the configuration are ignored;
        // Map.equals compares only content.
        Map<String, Long> filas = new TreeMap<>();
        ((TableView<TablaConsultaCreditos>) loader.getNamespace().get("tabla")).getItems().stream()
                .filter(f -> f.rfcProperty().get().equals(RFC))
                .forEach(f -> filas.put(f.sucursalProperty().get(), f.restantesProperty().get()));
        assertEquals(Map.of("Matriz", 10L, "Norte", 7L), filas);
    }
}
