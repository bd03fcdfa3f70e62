package com.welrorel.cfdicorasa.cfdi;

import com.welrorel.cfdicorasa.CfdiCorasaProperties;
import com.welrorel.cfdicorasa.SysTray;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.ValidacionesRegex;
import com.welrorel.cfdicore.bd.AcusesDAO;
import com.welrorel.cfdicore.bd.CfdiDAO;
import com.welrorel.cfdicore.bd.ClientesDAO;
import com.welrorel.cfdicore.bd.DocumentosDAO;
import com.welrorel.cfdicore.bd.EmpleadosDAO;
import com.welrorel.cfdicore.bd.NominasDAO;
import com.welrorel.cfdicore.bd.PagosDAO;
import com.welrorel.cfdicore.bd.tablas.Acuses;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.bd.tablas.Empleados;
import com.welrorel.cfdicore.bd.tablas.Nominas;
import com.welrorel.cfdicore.bd.tablas.Pagos;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.email.EmailEnvio;
import com.welrorel.cfdicore.objects.EmailObject;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.pacs.Pacs;
import com.welrorel.cfdicore.pdf.PDF;
import com.welrorel.cfdicore.pdf.facturas.v40.PDF40;
import com.welrorel.cfdicore.txt.Cancelacion;
import com.welrorel.cfdicore.txt.DatosAdicionales;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;
import com.welrorel.cfdicore.xml.CFDiXML;
import com.welrorel.cfdicore.xml.TXT2XML;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.CFDi;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.CFDiComplementoNomina;
import com.welrorel.cfdicore.xml.abstraccion.complemento.pagos.CFDiComplementoPagosPago;
import com.welrorel.cfdicore.xml.abstraccion.complemento.timbrefiscaldigital.CFDiComplementoTimbreFiscalDigital;
import com.welrorel.cfdicore.xml.addendas.AddendaCFDi;

import java.awt.TrayIcon;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Clase con procesos manejados para el timbrado del CFDi, basado en una
 * configuracion de empresa y sucursal establecida
 */
class Procesos {
    /**
     * Most steps catch their own exceptions, report through systray and return null or a fallback
     * value, so the caller must check results before going on to the next step.
     */
    private final Logger logger = Logger.getLogger(Procesos.class);
    private final ConfiguracionEmpresaCFDi ce;
    private final ConfiguracionSucursalCFDi cs;
    private final String serie;
    private final String folio;
    private final ValidacionesRegex regex;
    /**
     * This collects every systray message plus all detailed errors in arrival order. getRegistro
     * hands out this same list.
     */
    private final List<String> registro;
    private String dist = null;
    /**
     * This is created only by the constructor when ce and cs are non-null.
     */
    private Threads threads;
    
    /**
     * Genera clase de procesos
     * @param ce Configuracion empresa CFdi
     * @param cs Configuracion sucursal CFDi
     * @param serie Serie del documento a procesar
     * @param folio Folio del documento a procesar
     */    
    Procesos(ConfiguracionEmpresaCFDi ce, ConfiguracionSucursalCFDi cs, String serie, String folio) {
        this.ce = ce;
        this.cs = cs;
        this.serie = serie;
        this.folio = folio;
        // dist and threads are set only when both configurations are present. Every method that
        // builds a non-test path or queues a print, mail or backup relies on both.
        if (ce != null && cs != null){
            setDistribucion();
            threads = new Threads(ce, cs);
        }
        regex = new ValidacionesRegex();
        registro = new ArrayList<>();
    }
    
    /**
     * Realiza la validacion del TXT
     * @param file Archivo TXT objeto de las validaciones
     * @param txt Objeto TXT a validar
     * @return True si el TXT pasó las validaciones
     */    
    boolean validacionTXT(File file, TXT txt) {
        systray("Validando informaci\u00f3n del TXT.", TrayIcon.MessageType.INFO);
        boolean continuar = false;
        
        // A cancellation TXT skips validar(), so the response read below is whatever the TXT
        // already holds.
        if (txt.getCancelacion() == null){//es cancelacion no validar las etiquetas
            txt.validar();
        } 
       
        Respuesta aux = txt.getRespuesta();
        
        if(aux.isExito()){
            continuar = true;
            systray("La informaci\u00f3n del documento fue validada localmente de manera correcta.", TrayIcon.MessageType.INFO);
        }else{
            systray("El TXT no pas\u00f3 las validaciones.", TrayIcon.MessageType.ERROR);
            if (aux.getErroresDetallados() != null && !aux.getErroresDetallados().isEmpty()) {
                registro.addAll(aux.getErroresDetallados());
            }
        }
        
        return continuar;
    }
    
    /**
     * Verifica si el archivo no ha sido procesado con anterioridad
     * @param file Archivo TXT objeto de las validaciones
     * @param cancelacion Boolean si es cancelacion u otro movimiento
     * @param type Verifica el tipo de procedimiento si es una Factura, Nomina o Pagos
     * @return True, false, mostrando de esta manera si no existe una validacion repetida
     */
    boolean procesadoAnteriormente(File file, Boolean cancelacion, String type) {
        // The processed-folder check comes first. The database check runs only for
        // non-cancellations, because a cancellation needs the document to already exist in the
        // database. cancelacion must not be null, since unboxing a null Boolean throws.
        boolean continuar = !facturaHecha(file, type);
        
        if (continuar){
            if (!cancelacion){
                continuar = !validacionExisteBD();

                if (!continuar){
                    systray("El documento se ha detectado en la base de datos.", TrayIcon.MessageType.ERROR);
                }
            }
        } else {
            systray("El documento se ha detectado en la carpeta de procesados.", TrayIcon.MessageType.ERROR);
        }
        
        return continuar;
    }  
    
    /**
     * Validar si existe la facrura en la Base de Datos
     * @return True o false siendo esta ya encontrada; true también si no pudo consultarse, para no timbrarla dos veces
     */    
    private boolean validacionExisteBD() {
        boolean existe = false;
        systray("Validando existencia del documento en base de datos.", TrayIcon.MessageType.INFO);
        try {
            Documentos documento = DocumentosDAO.getDocumento(serie, folio, ce.getId_Empresa());
            
            if (documento != null) {
                existe = true;
                systray("El folio " + serie + folio + " ya se encuentra en la base de datos.", TrayIcon.MessageType.ERROR);
            }
        } catch (Exception e) {
            existe = true;
            logger.error("Error al verificar si existe documento " + serie + folio + " en base de datos.", e);
            systray("No se pudo validar la existencia del documento en base de datos.", TrayIcon.MessageType.ERROR);
        }
        
        return existe;
    }
    
    /**
     * Valida que la factura ya no se encuentre hecha
     * @param file Archivo TXT objeto de procesamiento
     * @param type Verifica el tipo de procedimiento si es una Factura, Nomina o Pagos
     * @return True o false dependiendo de si la facrura se encuentra hecha o no
     */    
    private boolean facturaHecha(File file, String type) {
        // This is plain string concatenation, so the configured folder must end with a separator.
        // For example, "C:\procesados\" plus "A15.txt" checks "C:\procesados\A15.txt".
        String path = cs.getTxtProcesados(type)+file.getName();
        File f = new File(path);
        return f.exists();
    }
    
    /**
     * Genera el CFDi local a partir del TXT obteniendo la informacion esperada
     * @param txt Objeto del TXT para su validacion
     * @return XML String XML generado
     */    
    String crearXmlLocal(TXT txt) {
        String xmlString = null;
        if (cs.getServicio().equalsIgnoreCase("Timbrador")) systray("Generando XML local.", TrayIcon.MessageType.INFO);
        else systray("Preparando informaci\u00f3n para env\u00edo de factura al PAC.", TrayIcon.MessageType.INFO);

        // The XML is built locally only for the "Timbrador" service or when the PAC setting is
        // "PROD". In every other configuration this method returns null without reporting
        // anything.
        if (cs.getPAC().equalsIgnoreCase("PROD") || cs.getServicio().equalsIgnoreCase("Timbrador")){
            Respuesta rtim = generaXML(txt);

            if (rtim.isExito()){
                // Encoding to UTF-8 and decoding back returns an equal string for well-formed
                // text. Only unpaired surrogates would come back as replacement characters.
                xmlString = new String(rtim.getRespuesta().toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);

                if (cs.getServicio().equalsIgnoreCase("Timbrador")) systray("XML Generado correctamente.", TrayIcon.MessageType.INFO);
                else systray("Informaci\u00f3n lista para enviar al PAC.", TrayIcon.MessageType.INFO);

            } else {
                if (cs.getServicio().equalsIgnoreCase("Timbrador")) systray("Error al generar XML local.", TrayIcon.MessageType.ERROR);
                else systray("Error al preparar informaci\u00f3n para env\u00edo al PAC.", TrayIcon.MessageType.ERROR);

                registro.addAll(rtim.getErroresDetallados());
            }
        }
        
        return xmlString;
    }
    
    /**
     * Genera el CFDi a partir del TXT pasado
     * @param txt Objeto del TXT para su validacion
     * @return Objeto respuesta de la operacion realizada
     */
    private Respuesta generaXML(TXT txt){
        try{
            TXT2XML xmlt = new TXT2XML(txt, ce.getEmisor());
            // The keystore and password are read from the global configuration, not from ce or cs.
            return xmlt.getCFDi(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword());
        } catch (Exception e){
            Respuesta r = new Respuesta();
            r.setExito(false);
            r.setErrorGeneral("Error al generar XML");
            r.addErrorDetallado(e.getMessage());
            // This puts the exception itself in the response, so callers that call toString on it
            // get the exception text, not XML.
            r.setRespuesta(e);
            logger.error("Error al generar XML", e);
            return r;
        }
    }
    
    /**
     * Realiza todo el proceso de timbrado del CFDi, utilizando las configuraciones previamente establecidas
     * @param properties Propiedades de la pantalla principal
     * @param paraTimbrado Objeto para timbrado. Puede ser String o CFDi
     * @param pacs Plantilla del PAC a ser utilizado para el procedimiento
     * @param intentos Numero de intentos realizados para enviar al PAC en caso de existir falta de conexion
     * @param sb Cadena con los errores en caso de existir alguno
     * @return Comprobante timbrado en tipo String
     */    
    String procesoTimbrado(CfdiCorasaProperties properties, Object paraTimbrado, Pacs pacs, int intentos, StringBuilder sb) {
        String xmlTimbrado = null;
        systray("Enviando comprobante para su timbrado.", TrayIcon.MessageType.INFO);
        
        try {
            // The reference sent to the PAC is serie+folio joined with no separator.
            // recuperarComprobante below must receive the same key to find the earlier stamp.
            Respuesta aux = pacs.enviarComprobante(paraTimbrado, serie + folio);
            systray("Respuesta recibida. Procesando.", TrayIcon.MessageType.INFO);
            
            //mandar un correo si se necesitaron reintentos
            if (intentos > 1){
                String titulo = "Timbrado exitoso despues de "+intentos+" intentos.";
                String mensaje = "Se ha timbrado el comprobante de: " + ce.getRfc() + " :" + serie + folio + " despues de " + intentos + " intentos.";

                EmailEnvio emailEnvio = new EmailEnvio();
                EmailObject emailObject = new EmailObject();

                emailObject.setAsunto(titulo);
                emailObject.setMensaje(mensaje);
                emailObject.setPara("soporte@empresa.example");

                emailEnvio.sendEmail(emailObject);
            }
            
            // These codes and phrases are read as "already stamped". In that case aux is replaced
            // by the recovery response, so everything below works on the recovered CFDi instead of
            // the original failure.
            if(!aux.isExito() && (aux.getErrorGeneral().contains("801") ||
                               aux.getErrorGeneral().contains("La referencia no es \u00fanica") || 
                               aux.getErrorGeneral().contains("El comprobante ya fue timbrado") || 
                               aux.getErrorGeneral().contains("307") || aux.getErrorGeneral().toLowerCase().contains("ya existe"))) {
                //ya fue timbrado, recuperar; ojo, puede traer otro error y buscaria un CFDi inexistente
                systray(aux.getErrorGeneral(), TrayIcon.MessageType.WARNING);//Error al timbrar
                systray("Documento procesado previamente.... recuperando.....", TrayIcon.MessageType.INFO);
                aux = pacs.recuperarComprobante(serie + folio);
            }
            if(aux.isExito()){
                xmlTimbrado = aux.getRespuesta().toString();
                // aux is reassigned above, so the lambda needs an effectively final copy. runLater
                // runs the property update on the JavaFX application thread, after this method may
                // already have returned.
                Respuesta finalAux = aux;
                Platform.runLater(() -> properties.setStringRestantes(finalAux.getErrorGeneral()));
            }else {
                sb.append(aux.getErrorGeneral()).append("\n");
                aux.getErroresDetallados().forEach(err -> sb.append(err).append("\n"));
                systray("No se pudo timbrar el documento: " + aux.getErrorGeneral(), TrayIcon.MessageType.ERROR);
                registro.addAll(aux.getErroresDetallados());
            }
        } catch (Exception e) {
            // Only a "connection reset" message triggers a retry; any other exception is logged
            // and the method returns null. With intentos starting at 1, the PAC is called with
            // intentos 1 through 6, which means up to six sends and 25 seconds of pauses, before
            // the alert mail goes out.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("connection reset")) {                
                if (intentos < 6){                    
                    systray("Error al recibir respuesta... reintentando en 5 segundos...", TrayIcon.MessageType.WARNING);                   
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {}                    
                    intentos += 1;
                    // Each retry passes the same StringBuilder, so errors from every attempt pile
                    // up in sb. The recursion depth is bounded by the intentos check above, and
                    // the innermost result is returned unchanged.
                    return procesoTimbrado(properties, paraTimbrado, pacs, intentos, sb);                
                } else {
                    String titulo = "Error cr\u00edtico con WebService " + cs.getPAC();
                    String mensaje = "Debido a conexiones con el PAC, el documento"
                            + "de: " + ce.getRfc() + " " + serie + folio + " del cliente " 
                            + ce.getRfc() + " no pudo ser timbrado despues de 3 intentos.";
                    EmailEnvio emailEnvio = new EmailEnvio();
                    EmailObject emailObject = new EmailObject();
                    emailObject.setAsunto(titulo);
                    emailObject.setMensaje(mensaje);
                    emailObject.setPara("soporte@empresa.example");
                    emailObject.setFecha(new Date());
                    emailEnvio.sendEmail(emailObject);
                    systray("Ocurri\u00f3 un error al intentar timbrar CFDi con el proveedor: "+e.getMessage(), TrayIcon.MessageType.ERROR);
                }
            } else {
                logger.error("Ocurri\u00f3 un error al intentar timbrar CFDi con el proveedor", e);
            }
        }
        
        return xmlTimbrado;
    }
    
    /**
     * Genera y obtiene el archivo XML en base al resultado obtenido del PAC de un documento
     * @param xmlString String del comprobante timbrado
     * @param type Tipo de comprobante a generar
     * @param cancelacion Boolean si se genera para cancelacion
     * @return Archivo XML generado
     */
    File generacionCfdiLimpio(String xmlString, String type, boolean cancelacion) {
        File pathXML = new File(serie + folio + ".txt");//para que no marque error pathXML
        systray("Generando archivo XML limpio.", TrayIcon.MessageType.INFO);
        
        try {
            if (ce.isPrueba()) {
                String pruebaPath = cs.getTxtPrueba(type);
                if (pruebaPath != null) {
                    // Test mode ignores dist and writes straight into the test folder. A
                    // cancellation prefixes "acuse", so serie "A", folio "15" gives "acuseA15.xml"
                    // where a normal document gives "A15.xml".
                    pathXML = new File(pruebaPath + (cancelacion ? "acuse" + serie + folio : serie + folio) + ".xml");
                }
            } else {
                String xmlPath = cs.getTxtCfdi(type);
                if (xmlPath != null) {
                    // dist adds the date subfolders, for example the CFDi folder, then year, then
                    // month, then serie+folio+".xml".
                    pathXML = new File(xmlPath + dist + (cancelacion ? "acuse" + serie + folio : serie + folio) + ".xml");
                }
            }
            
            //creando carpetas
            pathXML.getParentFile().mkdirs();
            // The parent folders are created first because dist can point at a date folder that
            // does not exist yet.
            Util.writeFile(pathXML, xmlString);
            
            systray("Archivo XML generado correctamente.", TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.error("Error al generar el XML limpio del PAC.", e);
            systray("El XML no pudo generarse de manera correcta.", TrayIcon.MessageType.ERROR);
        }
        
        // The path is returned even when writing failed, so the return value alone does not prove
        // the file exists.
        return pathXML;
    }
    
    /**
     * Valida un CFDi leido del XML generado por el PAC
     * @param pathXML Archivo XML generado por el PAC
     * @return Objeto creado a partir del XML leido
     */
    CFDiXML construirCFDiXML(File pathXML) {
        CFDiXML cfdi = null;                    
        systray("Leyendo XML limpio.", TrayIcon.MessageType.INFO);

        try {
            cfdi = new CFDiXML(pathXML);
            systray("Archivo XML limpio leido correctamente.", TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.error("Error al leer el XML limpio del PAC.", e);
            systray("Error al leer el XML limpio del PAC.", TrayIcon.MessageType.ERROR);
        }
        
        return cfdi;
    }
    
    /**
     * Genera las etiquetas del CFDi
     * @param xml Objeto del XML previamente validado
     * @param txt Objeto del TXT para su validacion
     */    
    void agregandoEtiquetasXml(CFDiXML xml, TXT txt) {
        systray("Configurando etiquetas.", TrayIcon.MessageType.INFO);
        
        try {            
            AddendaCFDi.EtiquetasPersonalizadas etiquetas;
            etiquetas = new AddendaCFDi.EtiquetasPersonalizadas();
            etiquetas.etiquetas = new ArrayList<>();
            // The fixed labels come first, then the TXT's own labels. The same name can therefore
            // appear twice, and nothing removes duplicates. Any null along the TXT chain skips
            // every label, because the exception is caught below.
            etiquetas.etiquetas.add(etiquetaFactory("FolioLocal", txt.getComprobante().getDatosLocales().getSerieFolio()));
            etiquetas.etiquetas.add(etiquetaFactory("claveCliente", txt.getComprobante().getReceptor().getClaveCliente()));
            // Phone, mail and web are added only when non-blank after trimming.
            if (cs.getTelefono() != null && !cs.getTelefono().trim().equalsIgnoreCase("")) etiquetas.etiquetas.add(etiquetaFactory("telefono", cs.getTelefono()));
            if (cs.getCorreo() != null && !cs.getCorreo().trim().equalsIgnoreCase("")) etiquetas.etiquetas.add(etiquetaFactory("correo", cs.getCorreo()));
            if (cs.getPaginaWeb() != null && !cs.getPaginaWeb().trim().equalsIgnoreCase("")) etiquetas.etiquetas.add(etiquetaFactory("paginaweb", cs.getPaginaWeb()));               

            if (txt.getEtiquetas() != null && !txt.getEtiquetas().isEmpty()) {
                txt.getEtiquetas().forEach(e -> etiquetas.etiquetas.add(etiquetaFactory(e.getNombre(), e.getValor())));
            }
           
            xml.setEtiquetas(etiquetas);
            systray("Etiquetas configuradas correctamente.", TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.error("Ocurri\u00f3 un error al configurar las etiquetas.", e);
            systray("Ocurri\u00f3 un error al configurar etiquetas.", TrayIcon.MessageType.ERROR);
        }
    }
    
    /**
     * Genera el archivo XML para impresion desde el objeto generado del CFDi previamente validado
     * @param xml Objeto del XML previamente validado
     * @param type Identificador del tipo de comprobante a generar
     * @return File con el objeto XML listo para generar el archivo de impresion
     */
    File generandoXmlPrint(CFDiXML xml, String type) {
        File pathXMLP;
        systray("Generando XML para impresion", TrayIcon.MessageType.INFO);
        pathXMLP = new File(serie + folio + "P.xml");
        
        try{
            if (ce.isPrueba()) {
                String pruebaPath = cs.getTxtPrueba(type);
                if (pruebaPath != null) {
                    pathXMLP = new File(pruebaPath + serie + folio + "P.xml");
                }
            } else {
                String xmlPath = cs.getTxtXmlPrint(type);
                if (xmlPath != null) {
                    pathXMLP = new File(xmlPath + dist + serie + folio + "P.xml");
                }
            }

            pathXMLP.getParentFile().mkdirs();
            xml.escribirXML(pathXMLP);
            systray("XML para impresion generado", TrayIcon.MessageType.INFO);
        } catch (Exception ex) {
            logger.error("El XML para la impresi\u00f3n no pudo generarse.", ex);
            systray("El XML para la impresi\u00f3n no pudo generarse.", TrayIcon.MessageType.ERROR);
        }
        
        return pathXMLP;
    }
    
    /**
     * Configura la impresora original para impresion
     * @param impresoraTXT Impresora del TXT leido
     */
    String configurandoImpresoraOriginal(String impresoraTXT) {
        String impresoraO = null;
        systray("Configurando impresora original.", TrayIcon.MessageType.INFO);
        
        try {
            // The literal "sin impresion", compared case-insensitively, disables printing and
            // leaves the result null. A null TXT printer still goes through the branch.
            if (impresoraTXT == null || !impresoraTXT.equalsIgnoreCase("sin impresion")) {
                // With a single printer configured, the sucursal's printer wins over the one named
                // in the TXT.
                if (cs.isImpresoraUnica()) {
                    impresoraO = cs.getImpresora();
                } else {
                    impresoraO = impresoraTXT;
                }

                systray("Impresora original configurada: " + impresoraO, TrayIcon.MessageType.INFO);
            }
        } catch (Exception e) {
            logger.error("Ocurri\u00f3 un error al configurar la impresora.", e);
            systray("Ocurri\u00f3 un error al configurar la impresora original.", TrayIcon.MessageType.ERROR);
        }
        
        return impresoraO;
    }
    
    /**
     * Configura la impresora copia para impresion
     * @param impresoraTXT Impresora del TXT leido
     */    
    String configurandoImpresoraCopia(String impresoraTXT) {
        String impresoraC = null;
        systray("Configurando impresora copia.", TrayIcon.MessageType.INFO);
        
        try {
            if (impresoraTXT == null || !impresoraTXT.equalsIgnoreCase("sin impresion")) {
                if (cs.isImpresoraUnica()) {
                    impresoraC = cs.getImpresoraC();
                } else {
                    impresoraC = impresoraTXT;
                }

                systray("Impresora copia configurada: " + impresoraC, TrayIcon.MessageType.INFO);
            }
        } catch (Exception e) {
            logger.error("Ocurri\u00f3 un error al configurar la impresora.", e);
            systray("Ocurri\u00f3 un error al configurar la impresora copia.", TrayIcon.MessageType.ERROR);
        }
        
        return impresoraC;
    }
    
    /**
     * Define el tipo de pago, si es crédito o de contado
     * @param txt TXT leído
     */  
    boolean definiendoCredito(TXT txt) {
        boolean cred = false;
        
        // Both spellings are checked, with and without the accent, after upper-casing, so
        // "crédito" and "Credito" both count.
        if (txt.getComprobante().getCondicionPago() != null && (
            txt.getComprobante().getCondicionPago().toUpperCase().contains("CREDITO") ||
            txt.getComprobante().getCondicionPago().toUpperCase().contains("CRÉDITO"))){
            
            cred = true;
        }

        // If the payment condition does not mark credit, labels named TIPO or CONDICIONPAGO,
        // matched case-insensitively, can still set it.
        if (!cred && txt.getEtiquetas() != null) {
            DatosAdicionales etiq = txt.getEtiquetas().stream()
                    .filter(et -> et.getNombre().equalsIgnoreCase("TIPO") || et.getNombre().equalsIgnoreCase("CONDICIONPAGO"))
                    .filter(et -> et.getValor().toUpperCase().contains("CREDITO") || et.getValor().toUpperCase().contains("CRÉDITO"))
                    .findAny()
                    .orElse(null);
            
            if (etiq != null) cred = true;
        }
        
        return cred;
    }
    
    /**
     * Genera el archivo PDF original generado a partir del archivo XML
     * @param pathXMLP Archivo XML de impresion
     * @param type Identificador del tipo de comprobante a generar
     * @param cancelacion Boolean si es cancelacion u otro movimiento
     * @return File PDF original generado
     */
    File generandoPdfOriginal(File pathXMLP, String type, boolean cancelacion) {
        File pathPDF;
        systray("Generando PDF original.", TrayIcon.MessageType.INFO);
        pathPDF = new File(serie + folio + ".pdf");

        try {
            if (ce.isPrueba()) {
                String pathPrueba = cs.getTxtPrueba(type);
                if (pathPrueba != null) {
                    pathPDF = new File(pathPrueba + serie + folio + ".pdf");
                }
            } else {
                String pathPdf = cs.getTxtPdfO(type);
                if (pathPdf != null) {
                    pathPDF = new File(pathPdf + dist+ serie + folio + ".pdf");
                }
            }
            
            PDF p = new PDF40(pathPDF);
            // For a cancellation the PDF is not regenerated from the template. Only the stamp
            // image is added to the file at this path.
            if (cancelacion) {
                p.agregarImagen(getClass().getResource("/PDF/cancelado.png"));
            } else {
                //creando carpetas
                pathPDF.getParentFile().mkdirs();

                // Without a print XML, no PDF is generated, but the path is still returned.
                if (pathXMLP != null) {
                    File plantilla = new File(cs.getTxtPlantillaO(type));
                    p.generar(pathXMLP, plantilla, ce, cs);
                }
            }
            
            systray("PDF original generado correctamente.", TrayIcon.MessageType.INFO);
        } catch (Exception ex) {
            logger.error("Error al generar el PDF original.", ex);
            systray("El PDF original del comprobante no pudo generarse de manera correcta.", TrayIcon.MessageType.ERROR);
        }
        
        return pathPDF;
    }
    
   /**
    * Define el identificar para impresiones originales
    * @param pathPDF Archivo PDF original generado a partir del arhivo XML
    * @param impresoraO Tipo de impresora a utilizar
    * @param cred Boolean si es credito
    * @param type Identificador del tipo de comprobante a generar
    */
    void imprimiendoOriginales(File pathPDF, String impresoraO, boolean cred, String type) {
    	systray("Imprimiendo original/es.", TrayIcon.MessageType.INFO);
                
        try {
            int Ocontado = cs.getContadoO(type);
            int Ocredito = cs.getCreditoO(type);
            
            if (Ocontado > 0 || Ocredito > 0) {
                impresion(pathPDF, impresoraO, cred, Ocontado, Ocredito);
            }
        } catch (Exception e) {
            logger.error("El documento original no pudo imprimirse.", e);
            systray("El documento original no pudo imprimirse.", TrayIcon.MessageType.ERROR);
        }
    }
    
    /**
     * Genera el archivo PDF copia generado a partir del archivo XML
     * @param pathXMLP Archivo XML de impresion
     * @param type Identificador del tipo de comprobante a generar
     * @param cancelacion Boolean si es cancelacion u otro movimiento
     * @return File PDF copia generado
     */
    File generandoPdfCopia(File pathXMLP, String type, boolean cancelacion) {
    	File pathPDFc;
        systray("Generando PDF copia.", TrayIcon.MessageType.INFO);
        pathPDFc = new File(serie + folio + "c.pdf");

        try {
            if (ce.isPrueba()) {
                String pathPrueba = cs.getTxtPrueba(type);
                if (pathPrueba != null) {
                    pathPDFc = new File(pathPrueba + serie + folio + "c.pdf");
                }
            } else {
                String pathPdf = cs.getTxtPdfC(type);
                if (pathPdf != null) {
                    pathPDFc = new File(pathPdf + dist + serie + folio + "c.pdf");
                }
            }
            
            PDF p = new PDF40(pathPDFc);
            if (cancelacion) {
                p.agregarImagen(getClass().getResource("/PDF/cancelado.png"));
            } else {
                //creando carpetas
                pathPDFc.getParentFile().mkdirs();

                if (pathXMLP != null) {
                    File plantilla = new File(cs.getTxtPlantillaC(type));//cogiendo plantilla personalizada
                    p.generar(pathXMLP, plantilla, ce, cs);
                }
            }
            
            systray("PDF copia generado correctamente.", TrayIcon.MessageType.INFO);
        } catch (Exception ex) {
            logger.error("Error al generar el PDF copia.", ex);
            systray("El PDF copia del comprobante no pudo generarse de manera correcta.", TrayIcon.MessageType.ERROR);
        }
        
        return pathPDFc;
    }
    
   /**
    * Define el identificar para impresiones copias
    * @param pathPDFC Archivo PDF copia generado a partir del arhivo XML
    * @param impresoraC Tipo de impresora a utilizar
    * @param cred Boolean si es credito
    * @param type Identificador del tipo de comprobante a generar
    */
    void imprimiendoCopias(File pathPDFC, String impresoraC, boolean cred, String type) {
    	systray("Imprimiendo copia/s.", TrayIcon.MessageType.INFO);                        
        
        try {
            int Ccontado = cs.getContadoC(type);
            int Ccredito = cs.getCreditoC(type);
            
            if (Ccontado > 0 || Ccredito > 0){
                impresion(pathPDFC, impresoraC, cred, Ccontado, Ccredito);
            }            
        } catch (Exception e) {
            logger.error("El documento copia no pudo imprimirse.", e);
            systray("El documento copia no pudo imprimirse.", TrayIcon.MessageType.ERROR);
        }
    }
    
    /**
     * Genera la impresion dependiendo el tipo de impresora definido, ya sea de contado o credito
     * @param pathPDFC PDF a imprimir
     * @param impresoraC Impresora definida para imprimir
     * @param cred Boolean si es credito
     * @param ccontado Cantidad de impresiones de contado a generar
     * @param ccredito Cantidad de impresiones a credito a generar
     */
    private void impresion(File pathPDFC, String impresoraC, boolean cred, int ccontado, int ccredito) {
        if (cred) {
            threads.ThreadImpresion(pathPDFC, impresoraC, ccredito);
            systray(ccredito + " impresiones originales (de cr\u00e9dito) enviadas a la impresora " 
                    + impresoraC, TrayIcon.MessageType.INFO);
        } else {
            threads.ThreadImpresion(pathPDFC, impresoraC, ccontado);
            systray(ccontado + " impresiones originales (de contado) enviadas a la impresora " 
                    + impresoraC, TrayIcon.MessageType.INFO);
        }
    }
    
    /**
     * Genera el archivo PDF email generado a partir del archivo XML
     * @param pathXMLP Archivo XML de impresion
     * @param type Identificador del tipo de comprobante a generar
     * @param cancelacion Boolean si es cancelacion u otro movimiento
     * @return File PDF tercera copia generado
     */    
    File generandoPdfEmail(File pathXMLP, String type, boolean cancelacion) {
    	File pathPDFe;
        systray("Generando PDF email.", TrayIcon.MessageType.INFO);
        pathPDFe = new File(serie + folio + "e.pdf");
              
        try {
            if (ce.isPrueba()) {
                String pathPrueba = cs.getTxtPrueba(type);
                if (pathPrueba != null) {
                    pathPDFe = new File(pathPrueba + serie + folio + "e.pdf");
                }
            } else {
                // The email PDF uses the same folder as the copy. Only the suffix tells them
                // apart, for example "A15c.pdf" and "A15e.pdf".
                String pathPdf = cs.getTxtPdfC(type);
                if (pathPdf != null){
                    pathPDFe = new File(pathPdf + dist + serie + folio + "e.pdf");
                }
            }
            
            PDF p = new PDF40(pathPDFe);
            if (cancelacion){
                p.agregarImagen(getClass().getResource("/PDF/cancelado.png"));
            } else{
                //creando carpetas
                pathPDFe.getParentFile().mkdirs();

                if (pathXMLP != null){
                    File plantilla = new File(cs.getTxtPlantillaE(type));                            
                    p.generar(pathXMLP, plantilla, ce, cs);//cogiendo plantilla personalizada
                }
            }
            
            systray("PDF email generado correctamente.", TrayIcon.MessageType.INFO);
        } catch (Exception ex) {
            logger.error("Error al generar el PDF email.", ex);
            systray("El PDF email del comprobante no pudo generarse de manera correcta.", TrayIcon.MessageType.ERROR);
        }
        
        return pathPDFe;
    }
    
   /**
    * Define el identificar para impresiones a partir de la tercera copia
    * @param pathPDFE Archivo PDF email generado a partir del arhivo XML
    * @param impresoraC Tipo de impresora a utilizar
    * @param cred Boolean si es credito
    * @param type Identificador del tipo de comprobante a generar
    */
    void imprimiendoEmail(File pathPDFE, String impresoraC, boolean cred, String type) {
    	systray("Imprimiendo 3er Formato.", TrayIcon.MessageType.INFO);
                
        try {
            int Econtado = cs.getContadoE(type);
            int Ecredito = cs.getCreditoE(type);
            
            // Only the count that matches cred is sent to the printer thread.
            if (Econtado > 0 || Ecredito > 0){
                if (cred) threads.ThreadImpresion(pathPDFE, impresoraC, Ecredito);
                else threads.ThreadImpresion(pathPDFE, impresoraC, Econtado);
                
                systray("Impresiones copias generadas de manera correcta.", TrayIcon.MessageType.INFO);
            }            
        } catch (Exception e) {
            logger.error("Impresiones 3er formato enviadas a la impresora.", e);
            systray("El 3er formato no pudo imprimirse.", TrayIcon.MessageType.ERROR);
        }
    }
    
    /**
     * Guarda los datos del cliente en la base de datos
     * @param xml Objeto del XML previamente validado
     * @param txt Archivo TXT objeto a procesar
     * @return Cliente guardado con su informacion en la Base de Datos
     */
    Clientes guardandoCliente(CFDiXML xml, TXT txt) {
        systray("Guardando Clientes en Base de Datos.", TrayIcon.MessageType.INFO);
        Clientes cl = null;
        
        try {
            CFDi comp = xml.getXml();
            // The client is found by its TXT key within the empresa. An existing row is
            // overwritten with the current data; otherwise a new one is created.
            cl = ClientesDAO.getClienteClave(txt.getComprobante().getReceptor().getClaveCliente(), ce.getId_Empresa());
            
            if (cl == null){
                cl = new Clientes();
            }
            
            cl.setId_Empresa(ce.getId_Empresa());
            cl.setClave(txt.getComprobante().getReceptor().getClaveCliente());
            cl.setContacto(txt.getComprobante().getReceptor().getContacto());
            cl.setTelefono(txt.getComprobante().getReceptor().getTelefono());
            cl.setEmail(txt.getComprobante().getReceptor().getEmail());
            cl.setRfc(comp.getReceptor().getReceptorRfc());
            cl.setRazonSocial(comp.getReceptor().getReceptorNombre());
            
            if (comp.getReceptor().getResidenciaFiscal() != null){
                cl.setPais(comp.getReceptor().getResidenciaFiscal());
            } else {
                cl.setPais(null);
            }
            
            if (txt.getEtiquetas() != null) {
                for (DatosAdicionales ets : txt.getEtiquetas()) {
                    // The label names are compared in lower case, so "DomicilioR1" and
                    // "domicilior1" both fill address line 1.
                    switch (ets.getNombre().toLowerCase()) {
                        case "domicilior1":
                            cl.setDomicilio1(ets.getValor());
                            break;
                        case "domicilior2":
                            cl.setDomicilio2(ets.getValor());
                            break;
                        case "domicilior3":
                            cl.setDomicilio3(ets.getValor());
                            break;
                    }
                }
            }
            
            cl = ClientesDAO.guardarCliente(cl);
            systray("Clientes guardado en Base de Datos.", TrayIcon.MessageType.INFO);
            // The employee is linked through the id returned by the save, which is the only id a
            // new client has. It is saved only for type "N" CFDis that carry payroll.
            if (comp.getTipoDeComprobante().equalsIgnoreCase("N") && xml.getXml().getNomina() != null) guardandoEmpleado(cl.getId_Cliente(), xml);
        } catch (Exception e) {
            logger.error("El cliente no pudo guardarse en base de datos.", e);
            systray("El cliente no pudo guardarse en base de datos.", TrayIcon.MessageType.ERROR);
        }
        
        return cl;
    }
    
    /**
     * Guarda los datos del empleado en la Base de Datos
     * @param idCli Identificador del cliente al cual pertenece el empleado
     * @param xml Objeto del XML previamente validado
     */    
    private void guardandoEmpleado(int idCli, CFDiXML xml){
        systray("Guardando empleados en base de datos.", TrayIcon.MessageType.INFO);
        
        try {
            List<CFDiComplementoNomina> noms = xml.getXml().getNomina();
            
            // Each payroll entry is saved on its own, so one failure does not stop the others. The
            // summary message below is shown in either case.
            noms.forEach(nom -> {
                try {
                    Empleados empleados = new Empleados();

                    empleados.setId_Cliente(idCli);
                    empleados.setNombre(xml.getXml().getReceptor().getReceptorNombre());
                    empleados.setRfc(xml.getXml().getReceptor().getReceptorRfc());
                    empleados.setNumeroEmpleado(nom.getReceptor().getNumEmpleado());
                    empleados.setCURP(nom.getReceptor().getCurp());
                    empleados.setEstado(nom.getReceptor().getClaveEntFed());
                    empleados.setFechaInicioLaboral(nom.getReceptor().getFechaInicioRelLaboral());
                    empleados.setSalarioDiario(nom.getReceptor().getSalarioBaseCotApor());
                    empleados.setSueldoIntegrado(nom.getReceptor().getSalarioDiarioIntegrado());
                    empleados.setPeriodicidad(nom.getReceptor().getPeriodicidadPago());
                    empleados.setTipoRegimen(nom.getReceptor().getTipoRegimen());

                    empleados.setTipoContrato(nom.getReceptor().getTipoContrato());
                    empleados.setTipoJornada(nom.getReceptor().getTipoJornada());
                    // "si" and "sí" in any case mean unionised. Any other value means not
                    // unionised.
                    empleados.setSindicalizado(nom.getReceptor().getSindicalizado().equalsIgnoreCase("si") || nom.getReceptor().getSindicalizado().equalsIgnoreCase("sí"));
                    empleados.setPuesto(nom.getReceptor().getPuesto());
                    empleados.setDepartamento(nom.getReceptor().getDepartamento());
                    empleados.setBanco(nom.getReceptor().getBanco());
                    empleados.setCuentaBancaria(nom.getReceptor().getCuentaBancaria());

                    EmpleadosDAO.guardarEmpleado(empleados);
                } catch (Exception e1) {
                    logger.error("El empleado no pudo guardarse en base de datos.", e1);
                    systray("El empleado no pudo guardarse en base de datos.", TrayIcon.MessageType.ERROR);
                }
            });
            
            systray("Empleado guardado en Base de Datos.", TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.error("El empleado no pudo guardarse en base de datos.", e);
            systray("El empleado no pudo guardarse en base de datos.", TrayIcon.MessageType.ERROR);
        }
    }
    
    /**
     * Almacena en la Base de Datos todo el documento junto con su informacion
     * @param idCli Identificador del cliente en el cual se basa el documento
     * @param xml Objeto del XML previamente validado
     * @return Documento guardado con sus datos en la Base de Datos
     */    
    Documentos guardandoDocumento(int idCli, CFDiXML xml) {
        systray("Guardando documento en Base de Datos.", TrayIcon.MessageType.INFO);
        Documentos documentos = null;
        
        // A client id of 0 or less skips the save entirely and returns null.
        if (idCli > 0) {
            try {
                CFDi comp = xml.getXml();
                // get() throws when the CFDi has no stamp. The catch then reports the failure and
                // returns null.
                CFDiComplementoTimbreFiscalDigital tfd = xml.getXml().getTimbreFiscalDigital().stream().filter(Objects::nonNull).findAny().get();
                                
                documentos = new Documentos();
                documentos.setId_Empresa(ce.getId_Empresa());
                documentos.setId_Sucursal(cs.getId_Sucursal());
                documentos.setId_Cliente(idCli);
                documentos.setEstatus(true);                
                documentos.setFechaEmision(comp.getFechaEmision());                
                documentos.setFechaTimbrado(tfd.getFechaTimbrado());
                documentos.setSerie(comp.getSerie() == null ? "" :  comp.getSerie());
                
                // The stamped folio is stored only when it is an integer; otherwise the field is
                // left unset.
                if (Util.isEntero(comp.getFolio())) {
                    documentos.setFolio(Long.parseLong(comp.getFolio()));
                }

                if (StringUtils.isNotBlank(serie)){
                    documentos.setSerieL(serie);
                } else {
                    documentos.setSerieL(comp.getSerie() == null ? "" :  comp.getSerie());
                }
                
                // The local folio is preferred when it is an integer. The fallback parses the
                // stamped folio, and if that also fails the catch handles it.
                if (StringUtils.isNotBlank(folio) && Util.isEntero(folio)){
                    documentos.setFolioL(Long.parseLong(folio));
                } else {
                    documentos.setFolioL(Long.parseLong(comp.getFolio()));
                }
                
                documentos.setMetodoPago(comp.getMetodoDePago());
                documentos.setTipoComprobante(comp.getTipoDeComprobante());
                documentos.setFormaPago(comp.getFormaDePago());
                
                if (comp.getMoneda() != null){
                    documentos.setMoneda(comp.getMoneda());
                }
                
                documentos.setTipoCambios(comp.getTipoCambio());
                documentos.setUUID(tfd.getUUID());
                
                if (comp.getImpuestos() != null){
                    documentos.setTotalRetenidos(comp.getImpuestos().getTotalImpuestosRetenidos());
                    documentos.setTotalTrasladados(comp.getImpuestos().getTotalImpuestosTrasladados());
                }
                
                documentos.setSubtotal(comp.getSubTotal());
                documentos.setDescuento(comp.getDescuento());
                documentos.setTotal(comp.getTotal());
                documentos.setPAC(cs.getPAC());

                documentos = DocumentosDAO.guardarDocumento(documentos);
                
                systray("Documento guardado en base de datos.", TrayIcon.MessageType.INFO);
                
                // Payroll and payments are exclusive here: payments are stored only when the
                // payroll list is null. The lambdas need an effectively final copy of documentos.
                if (comp.getNomina() != null) {
                    Documentos finalDocumentos = documentos;
                    comp.getNomina().forEach(nom -> guardarNominas(nom, finalDocumentos));
                } else if (comp.getPagos() != null) {
                    Documentos finalDocumentos1 = documentos;
                    comp.getPagos().forEach(pags -> pags.getPagos().forEach(pag -> guardarPagos(pag, finalDocumentos1)));
                }                
            } catch (Exception e) {
                logger.error("El documento no pudo guardarse en base de datos.", e);
                systray("El documento no pudo guardarse en base de datos.", TrayIcon.MessageType.ERROR);
            }
        }
        
        return documentos;
    }
    
    /**
     * Guarda la informacion de la nomina generada a partir de un documento
     * @param nom Objeto del complemento de nomina
     * @param documentos Objeto del documento que contiene la informacion
     */    
    private void guardarNominas(CFDiComplementoNomina nom, Documentos documentos){
        // Null payroll entries are skipped.
        if (nom != null) {
            try {
                Nominas nominas = new Nominas();

                nominas.setId_Documento(documentos.getId_Documento());
                nominas.setUUID(documentos.getUUID());
                nominas.setTipoNomina(nom.getTipoNomina());
                nominas.setFechaInicial(nom.getFechaInicial());
                nominas.setFechaFinal(nom.getFechaFinal());
                nominas.setFechaPago(nom.getFechaPago());
                nominas.setTotalPercepciones(nom.getTotalPercepciones());
                nominas.setTotalDeducciones(nom.getTotalDeducciones());
                nominas.setTotalOtrosPagos(nom.getTotalOtrosPagos());                
                NominasDAO.guardarNomina(nominas);
                
                systray("N\u00f3mina guardada en base de datos.", TrayIcon.MessageType.INFO);
            } catch (Exception e) {
                logger.error("La nomina no pudo guardarse en base de datos.", e);
                systray("La nomina no pudo guardarse en base de datos.", TrayIcon.MessageType.ERROR);
            }
        }
    }
    
   /**
    * Guarda la informacion del pago generada a partir de un documento
    * @param pago Objeto del complemento pagos pago
    * @param documentos Objeto del documento que contiene la informacion
    */    
    private void guardarPagos(CFDiComplementoPagosPago pago, Documentos documentos){
        try {
            Pagos pagos = new Pagos();
            //preparando informacion del pago
            pagos.setId_Documento(documentos.getId_Documento());
            pagos.setUUID(documentos.getUUID());
            pagos.setFormaPago(pago.getFormaDePagoP());
            pagos.setFechaPago(pago.getFechaPago());
            pagos.setMonto(pago.getMonto());
            pagos.setNumOperacion(pago.getNumOperacion());
            pagos.setRfcEmisor(pago.getRfcEmisorCtaOrd());
            pagos.setCuentaEmisora(pago.getCtaOrdenante());
            pagos.setRfcReceptor(pago.getRfcEmisorCtaBen());
            pagos.setCuentaReceptora(pago.getCtaBeneficiario());
            
            //guardando pago en base de datos
            PagosDAO.guardarPago(pagos);
            systray("Pago guardado en base de datos.", TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.error("El pago no pudo guardarse en base de datos.", e);
            systray("El pago no pudo guardarse en base de datos.", TrayIcon.MessageType.ERROR);
        }
    }
    
    /**
     * Almacena en la Base de Datos el CFDi impreso
     * @param documentos Objeto del documento que contiene la informacion
     * @param xml Objeto del XML previamente validado
     */
    void guardandoXmlPrint(Documentos documentos, CFDiXML xml) {
        systray("Guardando XML Print en Base de Datos.", TrayIcon.MessageType.INFO);
        
        try {
            com.welrorel.cfdicore.bd.tablas.CFDi cfdi = new com.welrorel.cfdicore.bd.tablas.CFDi();
            
            cfdi.setId_Documento(documentos.getId_Documento());
            cfdi.setUUID(documentos.getUUID());
            cfdi.setCFDi(xml.leerXML(true));
            
            CfdiDAO.guardarCFDi(cfdi);
            systray("XML Print guardado en Base de Datos.", TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.error("Error al guardar XML Print en base de datos.", e);
            systray("El XML Print no pudo guardarse en base de datos.", TrayIcon.MessageType.ERROR);
        }
    }
    
    /**
     * Busca en la Base de Datos el documento en base a los datos del TXT
     * @return Documento seleccionado en la Base de Datos
     */
    Documentos getDocumentoCancelacion() {
        Documentos documentos = null;
        systray("Buscando documento para cancelar.", TrayIcon.MessageType.INFO);
        
        try {
            documentos = DocumentosDAO.getDocumento(serie, folio, ce.getId_Empresa());

            if (documentos == null){
                systray("No se localiz\u00f3 el documento con folio: " + serie + folio + ".", TrayIcon.MessageType.ERROR);
            }
        } catch (Exception e) {
            logger.error("Ocurri\u00f3 un error al leer documento para cancelaci\u00f3n.", e);
            systray("Ocurri\u00f3 un error al leer documento para cancelaci\u00f3n.", TrayIcon.MessageType.ERROR);
        }
        
        return documentos;
    }
    
    /**
     * Realiza el llamado al WebService del PAC para generar la cancelacion
     * @param pacs Plantilla del PAC a ser utilizado para el procedimiento
     * @param cancelacion Objeto del TXT perteneciente Cancelacion
     * @param documento Objeto del documento que contiene la informacion
     * @param cliente Cliente al cual pertenece el documento
     * @return Respuesta del PAC
     */
    String procesoCancelacion(Pacs pacs, Cancelacion cancelacion, Documentos documento, Clientes cliente) {
        String acuse = null;
        
        systray("Enviando comprobante para su cancelaci\u00f3n.", TrayIcon.MessageType.INFO);
        
        if (cancelacion.getConfirmacion()) {
            if (!OpenCorasaDialogs.confirmationDialog("Confirmaci\u00f3n", "Este cambio no se podr\u00e1 deshacer", "Esta seguro de querer cancelar el comprobante " + serie + folio + " ?")) {                    
                systray("Comprobante no cancelado debido a confirmaci\u00f3n", TrayIcon.MessageType.ERROR);
                return null;
            }
        }
        
        Respuesta rc = cancelacion(pacs, documento, cliente);

        if (rc.isExito()) {
            acuse = rc.getRespuesta().toString();
        } else if (!rc.isExito() && rc.getErrorGeneral() != null) {
            // Code 819 or this phrase means the PAC already holds the cancellation, so the acuse
            // is requested instead of reporting a failure.
            if (rc.getErrorGeneral().contains("819") || rc.getErrorGeneral().contains("ya se encuentra cancelado")){
                systray("Cancelaci\u00f3n procesada previamente.... recuperando.....", TrayIcon.MessageType.INFO);
                acuse = recuperacionCancelacion(pacs, documento.getUUID());
            } else {
                systray("No se pudo cancelar el comprobante.", TrayIcon.MessageType.ERROR);
                registro.addAll(rc.getErroresDetallados());
            }
        } else {
            systray("No se pudo cancelar el comprobante.", TrayIcon.MessageType.ERROR);
            registro.addAll(rc.getErroresDetallados());
        }
        
        return acuse;
    }
    
    /**
     * Objeto respuesta de la cancelacion generada a partir del PAC
     * @param pacs Plantilla del PAC a ser utilizado para el procedimiento
     * @param documento Objeto del documento que contiene la informacion
     * @param cliente Cliente al cual pertenece el documento
     * @return Objeto respuesta generado
     */
    private Respuesta cancelacion(Pacs pacs, Documentos documento, Clientes cliente) {
        Respuesta rc = new Respuesta();
        
        try {
            if (documento != null) {
                List<String> uuids = new ArrayList<>();
                // The PAC receives a single pipe-joined entry in the form UUID|Id_Cliente|emisor
                // RFC|total, for example "uuid|12|RFC|1160.00". The client id is the document's own.
                uuids.add(documento.getUUID() + "|" + documento.getId_Cliente() + "|" + ce.getRfc() + "|" + documento.getTotal());
                rc = pacs.cancelarComprobante(uuids);
                systray("Respuesta recibida. Procesando.", TrayIcon.MessageType.INFO);
            } else {
                systray("No se ha encontrado el documento a cancelar.", TrayIcon.MessageType.WARNING);
                // No detailed error is added here, so callers only see the systray message for a
                // missing document.
                rc.setExito(false);
            }
        } catch (Exception ex) {
            logger.error("Ocurri\u00f3 un error al cancelar el documento.", ex);
            systray("Ocurri\u00f3 un error al cancelar el documento.", TrayIcon.MessageType.ERROR);
            rc.setExito(false);
            rc.addErrorDetallado(ex.getMessage());
        }
        
        return rc;
    }
    
    /**
     * Obtiene el acuse de cancelacion generada a partir del documento generado
     * @param pacs Plantilla del PAC a ser utilizado para el procedimiento
     * @param uuid UUID del CFDi generado
     * @return Acuse obtenido de la cancelación
     */
    private String recuperacionCancelacion(Pacs pacs, String uuid) {
        String acuse = null;
        Respuesta rc = new Respuesta();
        systray("Solicitando acuse de cancelaci\u00f3n, procesando...", TrayIcon.MessageType.INFO);
        
        try {
            rc = pacs.acuseComprobante(uuid);
        } catch (Exception ignore) {
            systray("Error al intentar llamar al servicio", TrayIcon.MessageType.ERROR);
        }
        
        if (rc.isExito()) {
            systray("Acuse recuperado satisfactoriamente, procesando...", TrayIcon.MessageType.INFO);
            acuse = rc.getRespuesta().toString();
        } else {
            systray("El documento no pudo ser recuperado.", TrayIcon.MessageType.ERROR);
        }
        
        return acuse;
    }
    
    /**
     * Cancela el documento con el UUID generado, siendo este marcado como cancelado
     * @param documento Objeto del documento que contiene la informacion
     * @return Boolean definiendo si fue cancelado correctamente o no
     */
    boolean cancelandoDocumento(Documentos documento) {
        boolean todoBien = true;
        systray("Marcando como cancelado al documento.", TrayIcon.MessageType.INFO);
        
        try {
            // A false result here means the PAC has cancelled the document but the database row is
            // not marked.
            AcusesDAO.setCanceladoDocumento(documento.getUUID());
        } catch (Exception e) {
            todoBien = false;
            logger.error("Error al marcar como cancelado el documento.", e);
            systray("El XML Print no se marc\u00f3 como cancelado, pero si fue cancelado.", TrayIcon.MessageType.ERROR);
        }
        
        return todoBien;
    }
    
    /**
     * Guarda el acuse de cancelacion obtenido a partir del objeto Documento
     * @param documento Documento generado a partir de los datos del TXT
     * @param acuse Acuse obtenido de la respuesta del PAC
     */
    void guardandoAcuseCancelacion(Documentos documento, String acuse) {
        systray("Guardando XML Print en Base de Datos.", TrayIcon.MessageType.INFO);
        
        try {
            Acuses acuses = new Acuses();
            
            acuses.setId_Documento(documento.getId_Documento());
            acuses.setUUID(documento.getUUID());
            acuses.setAcuse(acuse);
            
            AcusesDAO.guardaAcuseCancelacion(acuses);
            
            systray("Acuse de cancelaci\u00f3n guardado en Base de Datos.", TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.error("Error al guardar XML Print en base de datos.", e);
            systray("El XML Print no pudo guardarse en base de datos.", TrayIcon.MessageType.ERROR);
        }
    }
    
    /**
     * Configurar correos para enviar al cliente de:
     *  * XML
     *  * PDF
     * @param txt Objeto del TXT para la validacion con correo
     * @param xml Documento XML generado en la validacion
     * @param cfdi Objeto del XML previamente validado
     * @param pdfO PDF original generado a partir del arhivo XML
     * @param pdfC PDF copia generado a partir del arhivo XML
     * @param pdfE PDF tercera copia generado a partir del arhivo XML
     * @param cred Boolean si es credito
     * @param cancelacion Boolean si es cancelacion u otro movimiento
     * @return Cadena de texto con el correo al cual se enviara la informacion
     */
    String configurandoCorreos(TXT txt, File xml, CFDiXML cfdi, File pdfO,File pdfC, File pdfE, boolean cred, boolean cancelacion) {
        String correos = null;
        systray("Preparando informaci\u00f3n para env\u00edo de correos por email.", TrayIcon.MessageType.INFO);
        
        if (txt.getComprobante() != null
                && txt.getComprobante().getReceptor() != null
                && !StringUtils.isBlank(txt.getComprobante().getReceptor().getEmail())) {
            correos = txt.getComprobante().getReceptor().getEmail();
            String finalCorreos = correos;
            // A cancellation mail names the cancelled UUID; other mails go out only when the CFDi
            // has a stamp.
            if (cancelacion) {
                enviandoCorreos(finalCorreos, getDocumentoCancelacion().getUUID(), xml, pdfO, pdfC, pdfE, cred, true);
            } else {
                cfdi.getXml().getTimbreFiscalDigital().stream().filter(Objects::nonNull).findAny().ifPresent(tfd -> {
                    enviandoCorreos(finalCorreos, "", xml, pdfO, pdfC, pdfE, cred, cancelacion);
                });
            }
            
        } else {
            systray("No se ha detectado correo para env\u00edo de documentos.", TrayIcon.MessageType.WARNING);
        }
        
        return correos;
    }
    
    /**
     * Envia los correos a la salida de la sucursal a partir de las configuraciones
     * @param correos Correos destinatarios separados por coma
     * @param uuid UUID del documento a enviar
     * @param xml Documento XML generado en la validacion
     * @param original PDF original
     * @param copia PDF copia
     * @param email PDF email
     * @param cred Boolean si es credito
     * @param cancelacion Boolean si es cancelacion u otro movimiento
     */
    private void enviandoCorreos(String correos, String uuid, File xml, File original, File copia, File email, boolean cred, boolean cancelacion){
        //validacion var configuracion correo
        if (!StringUtils.isBlank(cs.getRemitente()) && !StringUtils.isBlank(cs.getContraseña())) {
            // One valid address in the comma list is enough. The full original string, invalid
            // entries included, is still handed to the mail thread.
            String c = Arrays.stream(correos.split(",")).filter(regex::isCorreo).findAny().orElse(null);
            
            if (c != null) {
                systray("Configurando comprobantes para env\u00edo por Email.", TrayIcon.MessageType.INFO);
                
                try {
                    String[] xmlEnvio;
                    String[] pdfEnvio = new String[0];
                    
                    if (cred) {
                        xmlEnvio = cs.isXmlCredito() ? new String[]{xml.getAbsolutePath()} : new String[0];
                    } else {
                        xmlEnvio = cs.isXmlContado() ? new String[]{xml.getAbsolutePath()} : new String[0];
                    }
                    
                    // At most one PDF is attached. An existing email PDF wins; otherwise the
                    // original is preferred over the copy, following the credit or cash flags.
                    if (email != null && email.exists()) {
                        pdfEnvio = new String[]{email.getAbsolutePath()};
                    } else if (cred) {
                        if (cs.isPdfOCredito()){
                            pdfEnvio = new String[]{original.getAbsolutePath()};
                        } else if(cs.isPdfCCredito()){
                            pdfEnvio = new String[]{copia.getAbsolutePath()};
                        }
                    } else {
                        if (cs.isPdfOContado()){
                            pdfEnvio = new String[]{original.getAbsolutePath()}; 
                        } else if(cs.isPdfCContado()){
                            pdfEnvio = new String[]{copia.getAbsolutePath()};
                        }
                    }
                    
                    if (xmlEnvio.length > 0 || pdfEnvio.length > 0) {
                        if (cancelacion) {
                            // A cancellation is mailed through its own thread, which also receives
                            // the UUID.
                            threads.ThreadCancelacion(pdfEnvio, xmlEnvio, serie + folio, correos, uuid);
                        } else {
                            threads.ThreadEmail(pdfEnvio, xmlEnvio, serie + folio, correos);
                        }
                    }
                    
                    systray("Documento enviado por email de manera correcta.", TrayIcon.MessageType.INFO);
                } catch (Exception e) {
                    logger.error("No pudo enviar el documento por Email", e);
                    systray("No pudo enviar el documento por Email", TrayIcon.MessageType.ERROR);
                }
            } else {
                systray("El correo " + correos + " no se detect\u00f3 como v\u00e1lido, por lo que no se ha enviado ning\u00fan correo.", TrayIcon.MessageType.WARNING);
            }
        } else {
            systray("El corre remitente no es v\u00e1lido, por lo que no se har\u00e1 el env\u00edo por email.", TrayIcon.MessageType.WARNING);
        }
    }
    
    /**
     * Mueve los documentos a la carpeta de procesados
     * @param from Objeto File de los documentos previamente procesados
     * @param type Identificador del tipo de comprobante a generar
     * @param correcto Boolean si el documento ha sido procesado de manera correcta
     * @param adicional Complemento identificatorio de ser necesario
     */    
    void moviendoProcesados(File from, String type, boolean correcto, String adicional) {
        String listo = null;
        systray("Moviendo " + from.getAbsolutePath(), TrayIcon.MessageType.INFO);
        
        try {
            if (correcto) {
                if (ce.isPrueba()) {
                    String pruebaPath = cs.getTxtPrueba(type);
                    if (pruebaPath != null) {
                        listo = pruebaPath + from.getName();
                    }
                } else {
                    String procesadosPath = cs.getTxtProcesados(type);
                    if (procesadosPath != null) {
                        listo = procesadosPath + from.getName();
                    }
                }
            } else {
                // Failures always go to the error folder, even in test mode.
                String erroresPath = cs.getTxtErrores(type);
                if (erroresPath != null) {
                    listo = erroresPath + from.getName();
                }
            }
       
            // adicional is passed through unchanged to the file move.
            Util.moveFile(from.getAbsolutePath(), listo, adicional);
            
            systray("Documento en carpeta " + listo, TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.error("El documento no pudo moverse a " + listo, e);
            systray("El documento no pudo moverse a " + listo, TrayIcon.MessageType.ERROR);
        }
    }
    
   /**
    * Respalda el documento TXT procesado en su carpeta de respaldo
    * @param file Documento TXT a respaldar
    */
    void respaldarDocumento(File file) {
        threads.ThreadRespaldo(file);
    }
    
    /**
     * Envia el error al correo determinado en las configuraciones generadas
     * @param rc Respuesta obtenida del procedimiento
     */
    void enviarErrorAlProcesar(Respuesta rc) {
        String c = null;
        // Any valid entry in the configured receiver list allows sending. The full list is passed
        // on.
        c = Arrays.stream(cs.getReceptor().split(",")).filter(regex::isCorreo).findAny().orElse(null);
        if (c != null) {
            systray("Enviando error al correo configurado.", TrayIcon.MessageType.INFO);
            threads.ThreadError(rc, serie + folio, cs.getReceptor());
        } else {
            systray("El correo " + cs.getReceptor() + " no se detect\u00f3 como v\u00e1lido, por lo que no se ha enviado ning\u00fan correo.", TrayIcon.MessageType.WARNING);
        }
    }
    
    /**
     * Obtiene las respuestas derivadas de los threads para añadir los errores 
     */
    void threadsTerminados() {
        // Call this only after the background jobs have produced their responses. Only detailed
        // errors are copied into registro; general messages are not.
        threads.getRespuestas().stream()
                .map(Respuesta::getErroresDetallados)
                .flatMap(Collection::stream)
                .forEach(this::addRegistro);
    }
    
    /**
     * Obtiene y prepara carpetas para distribucion del CFDi
     */
    private void setDistribucion() {
        // dist is computed once at construction from the current date, not from the document's
        // issue date. For MES it is the year, a separator, the month number without zero padding
        // (month 3 gives "3", not "03") and a trailing separator. An unrecognised value gives a
        // lone separator. Non-distributors and a null setting give "".
        if (ce.isDistribuidor()) {
            if (ce.getDistribucion() != null) {
                LocalDate d = LocalDate.now();
                
                switch (ce.getDistribucion().toUpperCase()) {
                    case "A\u00d1O" : dist = d.getYear() + File.separator; break;
                    case "MES"  : dist = d.getYear() + File.separator + d.getMonthValue() + File.separator; break;
                    case "D\u00cdA" : dist = d.getYear() + File.separator + d.getMonthValue() + File.separator + d.getDayOfMonth() + File.separator; break;
                    default     : dist = File.separator;
                }
            } else {
                dist = "";
            }
        } else {
            dist = "";
        }
    }
    
    /**
     * Asigna nombre y valor de la etiqueta
     * @param nombre Nombre definido para etiqueta
     * @param valor Valor definido para etiqueta
     * @return Etiqueta con los datos establecidos
     */
    private AddendaCFDi.Etiquetas etiquetaFactory(String nombre, String valor) {
        AddendaCFDi.Etiquetas et = new AddendaCFDi.Etiquetas();
        et.nombre = nombre;
        et.valor = valor;
        
        return et;
    }
    
    /**
     * Configurar el Systray
     * @param msg Mensaje a darse como Systray
     * @param type Tipo de mensaje a crear
     */
    private void systray(String msg, TrayIcon.MessageType type) {
        // Every progress message also lands in registro. The tray title is serie+folio, and the
        // balloon is shown only if the empresa enables it.
        registro.add(msg);
        SysTray.getInstance().mostrarMensaje(serie + folio, msg, type, ce.isGlobosInformativos());
    }

    /**
     * Añade errores de los Threads realizados al registro general
     * @param msg Mensaje a darse para el registro general
     */
    void addRegistro(String msg) {
        registro.add(msg);
    }

    /**
     * Obtiene el registro general completo
     * @return Registro general generado a partir del procedimiento
     */
    List<String> getRegistro() {
        // This is the live list, so later systray calls keep adding to what the caller holds.
        return registro;
    }
}
