package com.welrorel.cfdicore.xml.abstraccion.cfdi;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.concepto.CFDiConcepto;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.impuesto.CFDiImpuesto;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.receptor.CFDiReceptor;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.CFDiComplementoNomina;
import com.welrorel.cfdicore.xml.abstraccion.complemento.pagos.CFDiComplementoPagos;
import com.welrorel.cfdicore.xml.abstraccion.complemento.timbrefiscaldigital.CFDiComplementoTimbreFiscalDigital;
import com.welrorel.cfdicore.xml.addendas.AddendaCFDi;

/**
 * Vista de solo lectura de un cfdi:Comprobante (versiones 3.0, 3.2, 3.3 y 4.0), leída directamente del DOM, de modo
 * que refleja los cambios hechos al documento (p. ej. la addenda de etiquetas).
 */
public class CFDi {

    private final Element e;

    public CFDi(Element comprobante) {
        this.e = comprobante;
    }

    public String getVersion() {
        return Nodos.texto(e, "Version");
    }

    public String getSerie() {
        return Nodos.texto(e, "Serie");
    }

    public String getFolio() {
        return Nodos.texto(e, "Folio");
    }

    public LocalDateTime getFechaEmision() {
        return Nodos.fechaHora(e, "Fecha");
    }

    /** 4.0/3.3 @FormaPago; 3.0/3.2 @formaDePago (texto, p. ej. "Pago en una sola exhibición"). */
    public String getFormaDePago() {
        return Nodos.texto(e, "FormaPago", "formaDePago");
    }

    /** 4.0/3.3 @MetodoPago; 3.0/3.2 @metodoDePago (claves de forma de pago, p. ej. "01,02"). */
    public String getMetodoDePago() {
        return Nodos.texto(e, "MetodoPago", "metodoDePago");
    }

    public BigDecimal getSubTotal() {
        return Nodos.decimal(e, "SubTotal");
    }

    public BigDecimal getDescuento() {
        return Nodos.decimal(e, "Descuento");
    }

    public BigDecimal getTotal() {
        return Nodos.decimal(e, "Total");
    }

    public String getMoneda() {
        return Nodos.texto(e, "Moneda");
    }

    public BigDecimal getTipoCambio() {
        return Nodos.decimal(e, "TipoCambio");
    }

    public String getTipoDeComprobante() {
        return Nodos.texto(e, "TipoDeComprobante");
    }

    public CFDiReceptor getReceptor() {
        Element r = Nodos.hijo(e, "Receptor");
        return r == null ? null : new CFDiReceptor(r);
    }

    /** Los impuestos del comprobante, o null si no tiene. */
    public CFDiImpuesto getImpuestos() {
        Element i = Nodos.hijo(e, "Impuestos");
        return i == null ? null : new CFDiImpuesto(i);
    }

    public List<CFDiConcepto> getConceptos() {
        List<CFDiConcepto> l = new ArrayList<>();
        Nodos.hijos(Nodos.hijo(e, "Conceptos"), "Concepto").forEach(c -> l.add(new CFDiConcepto(c)));
        return l;
    }

    /** Los timbres del comprobante; lista vacía si no está timbrado. */
    public List<CFDiComplementoTimbreFiscalDigital> getTimbreFiscalDigital() {
        List<CFDiComplementoTimbreFiscalDigital> l = new ArrayList<>();
        complementos("TimbreFiscalDigital").forEach(t -> l.add(new CFDiComplementoTimbreFiscalDigital(t)));
        return l;
    }

    /** Los complementos de pagos (1.0 o 2.0), o null si no tiene. */
    public List<CFDiComplementoPagos> getPagos() {
        List<CFDiComplementoPagos> l = new ArrayList<>();
        complementos("Pagos").forEach(p -> l.add(new CFDiComplementoPagos(p)));
        return l.isEmpty() ? null : l;
    }

    /** Los complementos de nómina (1.1 o 1.2), o null si no tiene. */
    public List<CFDiComplementoNomina> getNomina() {
        List<CFDiComplementoNomina> l = new ArrayList<>();
        complementos("Nomina").forEach(n -> l.add(new CFDiComplementoNomina(n)));
        return l.isEmpty() ? null : l;
    }

    /** Las etiquetas de la addenda, o null si no tiene. */
    public AddendaCFDi.EtiquetasPersonalizadas getEtiquetas() {
        for (Element a : Nodos.hijos(e, "Addenda")) {
            Element ep = Nodos.hijo(a, AddendaCFDi.ELEMENTO);
            if (ep != null) return AddendaCFDi.deElemento(ep);
        }
        return null;
    }

    private List<Element> complementos(String nombre) {
        List<Element> l = new ArrayList<>();
        Nodos.hijos(e, "Complemento").forEach(c -> l.addAll(Nodos.hijos(c, nombre)));
        return l;
    }
}
