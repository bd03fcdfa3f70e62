package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.bd.tablas.Pagos;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.sql2o.Connection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Pagos de los complementos de pago. Cada pago se guarda con el id del documento de tipo P que lo contiene; los pagos
 * de una factura se hallan por el UUID de la factura en los DoctoRelacionado del CFDi guardado de esos documentos.
 */
public class PagosDAO {

    private static final Logger logger = Logger.getLogger(PagosDAO.class);

    /** Agrega el pago; los de un documento que se vuelve a guardar los borra DocumentosDAO.guardarDocumento. */
    public static void guardarPago(Pagos p) throws Exception {
        try (Connection con = CFDiBD.sql2o().open()) {
            p.setId_Pago(Registros.insertar(con, "Pagos", p, "Id_Pago"));
        }
    }

    /**
     * Los pagos guardados, de complementos vigentes, que relacionan a la factura {@code idDocumento}. El monto de cada
     * uno es lo pagado a esa factura (la suma de sus ImpPagado en el pago).
     */
    public static List<Pagos> getPagos(int idDocumento) throws Exception {
        List<Pagos> pagos;
        Map<Integer, String> xmls;
        String uuid;
        try (Connection con = CFDiBD.sql2o().open()) {
            uuid = con.createQuery("SELECT UUID FROM Documentos WHERE Id_Documento = :id")
                    .addParameter("id", idDocumento).executeScalar(String.class);
            if (uuid == null || uuid.trim().isEmpty()) {
                return new ArrayList<>();
            }
            String desde = " FROM Pagos p JOIN Documentos d ON d.Id_Documento = p.Id_Documento"
                    + " JOIN CFDi x ON x.Id_Documento = p.Id_Documento"
                    + " WHERE d.Estatus = :activo AND UPPER(x.CFDi) LIKE :patron";
            pagos = con.createQuery("SELECT p.*" + desde + " ORDER BY p.Id_Documento, p.Id_Pago")
                    .addParameter("activo", true).addParameter("patron", "%" + uuid.trim().toUpperCase() + "%")
                    .executeAndFetch(Pagos.class);
            xmls = new HashMap<>();
            for (Pagos p : pagos) {
                if (!xmls.containsKey(p.getId_Documento())) {
                    xmls.put(p.getId_Documento(), con.createQuery("SELECT CFDi FROM CFDi WHERE Id_Documento = :id")
                            .addParameter("id", p.getId_Documento()).executeScalar(String.class));
                }
            }
        }
        List<Pagos> resultado = new ArrayList<>();
        Map<Integer, List<Pagos>> porDocumento = pagos.stream()
                .collect(Collectors.groupingBy(Pagos::getId_Documento, LinkedHashMap::new, Collectors.toList()));
        for (Map.Entry<Integer, List<Pagos>> e : porDocumento.entrySet()) {
            List<BigDecimal> pagado = pagadoPorPago(xmls.get(e.getKey()), uuid.trim());
            if (pagado == null || pagado.size() != e.getValue().size()) {
                resultado.addAll(e.getValue());
                continue;
            }
            for (int i = 0; i < pagado.size(); i++) {
                if (pagado.get(i) != null) {
                    e.getValue().get(i).setMonto(pagado.get(i));
                    resultado.add(e.getValue().get(i));
                }
            }
        }
        return resultado;
    }

    /**
     * Para cada Pago del XML, en orden, lo pagado a la factura (null si ese pago no la relaciona); null si el XML no se
     * puede leer.
     */
    private static List<BigDecimal> pagadoPorPago(String xml, String uuid) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            NodeList nodos = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagNameNS("*", "Pago");
            List<BigDecimal> pagado = new ArrayList<>();
            for (int i = 0; i < nodos.getLength(); i++) {
                NodeList doctos = ((Element) nodos.item(i)).getElementsByTagNameNS("*", "DoctoRelacionado");
                BigDecimal suma = null;
                for (int j = 0; j < doctos.getLength(); j++) {
                    Element d = (Element) doctos.item(j);
                    if (uuid.equalsIgnoreCase(d.getAttribute("IdDocumento").trim())) {
                        String imp = d.getAttribute("ImpPagado");
                        suma = (suma == null ? BigDecimal.ZERO : suma).add(imp.isEmpty() ? BigDecimal.ZERO : new BigDecimal(imp));
                    }
                }
                pagado.add(suma);
            }
            return pagado;
        } catch (Exception e) {
            logger.warn("No se pudo leer el complemento de pagos guardado.", e);
            return null;
        }
    }
}
