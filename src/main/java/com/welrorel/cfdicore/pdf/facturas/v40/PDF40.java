package com.welrorel.cfdicore.pdf.facturas.v40;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.query.JRXPathQueryExecuterFactory;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuterUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.pdf.PDF;
import com.welrorel.cfdicore.pdf.XPathCFDi;

/**
 * PDF de un CFDI 4.0: llena una plantilla .jasper (consulta xPath sobre el XML de impresión) y la exporta a PDF.
 * La plantilla recibe XML_DATA_DOCUMENT y RUTA_IMAGENES (la carpeta arriba de la de plantillas, donde el
 * Configurador deja logo.png, pieo_.png y piec_.png).
 */
public class PDF40 extends PDF {

    private static final Logger logger = Logger.getLogger(PDF40.class);

    public PDF40(File pdf) {
        super(pdf);
    }

    /** Lee un XML con espacios de nombres. */
    public static Document leerXML(File xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(xml);
    }

    /** ce y cs no los usa la plantilla básica; pueden ser null. */
    @Override
    public void generar(File xmlPrint, File plantilla, ConfiguracionEmpresaCFDi ce, ConfiguracionSucursalCFDi cs) throws Exception {
        JasperReport reporte = (JasperReport) JRLoader.loadObject(plantilla);
        Map<String, Object> parametros = new HashMap<>();
        parametros.put(JRXPathQueryExecuterFactory.PARAMETER_XML_DATA_DOCUMENT, leerXML(xmlPrint));
        File carpeta = plantilla.getAbsoluteFile().getParentFile();
        if (carpeta != null && carpeta.getParentFile() != null) {
            parametros.put("RUTA_IMAGENES", carpeta.getParentFile().getPath() + File.separator);
        }
        SimpleJasperReportsContext contexto = new SimpleJasperReportsContext();
        contexto.setProperty(JRXPathExecuterUtils.PROPERTY_XPATH_EXECUTER_FACTORY, XPathCFDi.class.getName());
        JasperPrint impreso = JasperFillManager.getInstance(contexto).fill(reporte, parametros);
        if (pdf.getAbsoluteFile().getParentFile() != null) {
            pdf.getAbsoluteFile().getParentFile().mkdirs();
        }
        JasperExportManager.getInstance(contexto).exportToPdfFile(impreso, pdf.getPath());
        logger.info("PDF generado: " + pdf);
    }
}
