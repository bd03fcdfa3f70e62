/*
 * Builds the signed text of a Comprobante by a depth-first walk of its elements in document order.
 * ATRIBUTOS, filled once in the static block, maps each element name known to the walk to the
 * attributes it contributes, in their order. generar seeds the buffer, nodo writes an element's
 * listed attributes and recurses through hijos, and valor appends each value that is present. An
 * element whose name is absent from the map is skipped together with all its descendants. Only the
 * comprobante-level Impuestos is written in a fixed order of its own.
 */
package com.welrorel.cfdicore.xml;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/**
 * Cadena original de un CFDI 4.0 según el Anexo 20 (cadenaoriginal_4_0.xslt) para los nodos que escribe TXT2XML:
 * comprobante, relacionados, emisor, receptor, conceptos con impuestos, impuestos, Pagos 2.0 e implocal. Cada valor
 * (espacios normalizados) va precedido de '|', en el orden de la XSLT; la cadena empieza con '||' y termina con '||'.
 * Addenda, TimbreFiscalDigital y nodos no listados no forman parte de la cadena.
 */
final class CadenaOriginal {

    /**
     * Maps an element name to its attribute order; an empty array marks a pure container whose
     * children are walked but which adds no value itself. Lookup is by name alone, so a name such
     * as Traslado has one order wherever it appears.
     */
    private static final Map<String, String[]> ATRIBUTOS = new HashMap<>();

    static {
        String[] impuesto = {"Base", "Impuesto", "TipoFactor", "TasaOCuota", "Importe"};
        String[] impuestoDR = {"BaseDR", "ImpuestoDR", "TipoFactorDR", "TasaOCuotaDR", "ImporteDR"};
        put("Comprobante", "Version", "Serie", "Folio", "Fecha", "FormaPago", "NoCertificado", "CondicionesDePago",
                "SubTotal", "Descuento", "Moneda", "TipoCambio", "Total", "TipoDeComprobante", "Exportacion",
                "MetodoPago", "LugarExpedicion", "Confirmacion");
        put("InformacionGlobal", "Periodicidad", "Meses", "Año");
        put("CfdiRelacionados", "TipoRelacion");
        put("CfdiRelacionado", "UUID");
        put("Emisor", "Rfc", "Nombre", "RegimenFiscal", "FacAtrAdquirente");
        put("Receptor", "Rfc", "Nombre", "DomicilioFiscalReceptor", "ResidenciaFiscal", "NumRegIdTrib",
                "RegimenFiscalReceptor", "UsoCFDI");
        put("Concepto", "ClaveProdServ", "NoIdentificacion", "Cantidad", "ClaveUnidad", "Unidad", "Descripcion",
                "ValorUnitario", "Importe", "Descuento", "ObjetoImp");
        // Concept-level and comprobante-level tax lines share these five names, so both use one
        // order; absent attributes are simply not written.
        ATRIBUTOS.put("Traslado", impuesto);
        ATRIBUTOS.put("Retencion", impuesto);
        put("Pagos", "Version");
        put("Totales", "TotalRetencionesIVA", "TotalRetencionesISR", "TotalRetencionesIEPS", "TotalTrasladosBaseIVA16",
                "TotalTrasladosImpuestoIVA16", "TotalTrasladosBaseIVA8", "TotalTrasladosImpuestoIVA8",
                "TotalTrasladosBaseIVA0", "TotalTrasladosImpuestoIVA0", "TotalTrasladosBaseIVAExento", "MontoTotalPagos");
        put("Pago", "FechaPago", "FormaDePagoP", "MonedaP", "TipoCambioP", "Monto", "NumOperacion", "RfcEmisorCtaOrd",
                "NomBancoOrdExt", "CtaOrdenante", "RfcEmisorCtaBen", "CtaBeneficiario", "TipoCadPago", "CertPago",
                "CadPago", "SelloPago");
        put("DoctoRelacionado", "IdDocumento", "Serie", "Folio", "MonedaDR", "EquivalenciaDR", "NumParcialidad",
                "ImpSaldoAnt", "ImpPagado", "ImpSaldoInsoluto", "ObjetoImpDR");
        ATRIBUTOS.put("RetencionDR", impuestoDR);
        ATRIBUTOS.put("TrasladoDR", impuestoDR);
        put("RetencionP", "ImpuestoP", "ImporteP");
        put("TrasladoP", "BaseP", "ImpuestoP", "TipoFactorP", "TasaOCuotaP", "ImporteP");
        put("ImpuestosLocales", "version", "TotaldeRetenciones", "TotaldeTraslados");
        put("RetencionesLocales", "ImpLocRetenido", "TasadeRetencion", "Importe");
        put("TrasladosLocales", "ImpLocTrasladado", "TasadeTraslado", "Importe");
        for (String contenedor : new String[]{"Conceptos", "Impuestos", "Traslados", "Retenciones", "Complemento",
                "ImpuestosDR", "RetencionesDR", "TrasladosDR", "ImpuestosP", "RetencionesP", "TrasladosP"}) {
            put(contenedor);
        }
    }

    private CadenaOriginal() {
    }

    private static void put(String elemento, String... atributos) {
        ATRIBUTOS.put(elemento, atributos);
    }

    /** La cadena original del cfdi:Comprobante dado. */
    static String generar(Element comprobante) {
        // Starting with '|' and letting valor add '|' before the first value gives the leading
        // '||'; for Version 4.0 and Serie A the result begins "||4.0|A".
        StringBuilder sb = new StringBuilder("|");
        nodo(comprobante, sb);
        return sb.append("||").toString();
    }

    private static void nodo(Element e, StringBuilder sb) {
        String nombre = Nodos.nombre(e);
        String[] atributos = ATRIBUTOS.get(nombre);
        // Unknown names end the walk of that whole branch.
        if (atributos == null) return;
        // Only an Impuestos directly under Comprobante takes this path; the one under a Concepto
        // has an empty entry and is walked in child order like any container.
        if (nombre.equals("Impuestos") && e.getParentNode() != null && Nodos.nombre(e.getParentNode()).equals("Comprobante")) {
            // Impuestos del comprobante: retenciones, su total, traslados, su total.
            hijos(Nodos.hijo(e, "Retenciones"), sb);
            valor(e, "TotalImpuestosRetenidos", sb);
            hijos(Nodos.hijo(e, "Traslados"), sb);
            valor(e, "TotalImpuestosTrasladados", sb);
            return;
        }
        // All attributes of an element come before anything from its children.
        for (String a : atributos) valor(e, a, sb);
        hijos(e, sb);
    }

    private static void hijos(Element e, StringBuilder sb) {
        // A missing Retenciones or Traslados group adds nothing.
        if (e == null) return;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) nodo((Element) n, sb);
        }
    }

    private static void valor(Element e, String atributo, StringBuilder sb) {
        // Absent attributes add nothing, not even a separator; present ones are trimmed and inner
        // runs of whitespace become one space, so "  A   B " becomes "A B".
        if (e.hasAttribute(atributo)) sb.append('|').append(e.getAttribute(atributo).trim().replaceAll("\\s+", " "));
    }
}
