package com.welrorel.cfdicore.txt.Complementos;

/**
 * Supertipo de los complementos que puede llevar un comprobante del TXT (pagos, impuestos locales).
 */
public interface Complementos {
}
