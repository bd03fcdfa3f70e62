package com.welrorel.cfdicore.xml.abstraccion.cfdi.impuesto;

/** Una cfdi:Retencion del comprobante (el proyecto solo pregunta si hay retenciones). */
public class CFDiImpuestoRetencion {
}
