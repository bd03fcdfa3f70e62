package com.welrorel.cfdicore;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Conversión de valores de CFDI 3.0/3.2 a las claves de los catálogos del SAT (tipo de comprobante y forma de
 * pago), para importar XML antiguos.
 */
public final class Conversion {

    /** Palabra del texto antiguo (sin acentos, minúsculas) y su clave c_FormaPago, en orden de búsqueda. */
    private static final Map<String, String> FORMAS = new LinkedHashMap<>();

    static {
        String[][] f = {{"efectivo", "01"}, {"cheque", "02"}, {"transferencia", "03"}, {"credito", "04"},
            {"monedero", "05"}, {"dinero electronico", "06"}, {"vale", "08"}, {"dacion", "12"}, {"subrogacion", "13"},
            {"consignacion", "14"}, {"condonacion", "15"}, {"compensacion", "17"}, {"novacion", "23"},
            {"confusion", "24"}, {"remision", "25"}, {"prescripcion", "26"}, {"satisfaccion", "27"},
            {"debito", "28"}, {"servicio", "29"}, {"anticipo", "30"}, {"intermediario", "31"},
            {"por definir", "99"}, {"no identificado", "NA"}, {"no aplica", "NA"}};
        for (String[] par : f) {
            FORMAS.put(par[0], par[1]);
        }
    }

    private Conversion() {
    }

    /** "ingreso" → "I", "egreso" → "E", "traslado" → "T", "nomina" → "N", "pago" → "P"; una clave se respeta. Otro valor da null. */
    public static String getClaveCFDI(String tipoDeComprobante) {
        if (tipoDeComprobante == null) {
            return null;
        }
        String t = normalizar(tipoDeComprobante);
        switch (t) {
            case "ingreso": case "i": return "I";
            case "egreso": case "e": return "E";
            case "traslado": case "t": return "T";
            case "nomina": case "n": return "N";
            case "pago": case "p": return "P";
            default: return null;
        }
    }

    /**
     * La clave c_FormaPago del "metodoDePago" de 3.x: una clave numérica se completa a dos dígitos ("1" → "01");
     * un texto se reconoce por sus palabras ("Transferencia electrónica" → "03"); "NA"/"No identificado" dan
     * "NA". Un texto no reconocido da null.
     */
    public static String getFormaPago(String metodoDePago) {
        if (metodoDePago == null) {
            return null;
        }
        String m = normalizar(metodoDePago);
        if (m.matches("\\d{1,2}")) {
            return m.length() == 1 ? "0" + m : m;
        }
        if (m.equals("na") || m.equals("*")) {
            return "NA";
        }
        for (Map.Entry<String, String> e : FORMAS.entrySet()) {
            if (m.contains(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String normalizar(String s) {
        return Normalizer.normalize(s.trim().toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
