/*
 * Holds one record as a tag plus an insertion-ordered map of raw string fields, and converts it in
 * both directions. For writing, put stores non-null values as text and texto() joins them with
 * escaping. For reading, leer splits and unescapes a line, and the typed getters remove each field
 * as they read it. Once a record has been handled, sinSobrantes can then report any field name
 * left over.
 */
package com.welrorel.cfdicore.txt;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Un registro (línea) del formato TXT: {@code ETIQUETA|campo=valor|campo=valor}. Escribe los campos no nulos con
 * escapes ({@code \\ \| \n \r}) y, al leer, entrega los campos que se van consumiendo para detectar los desconocidos.
 */
class LineaTxt {

    /**
     * Used only for writing. Reading goes through LocalDateTime.parse with the ISO local format,
     * which also accepts values without seconds or with fractional seconds.
     */
    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    final String etiqueta;
    /**
     * Insertion order is kept, so texto() writes fields in put order and leftover names are listed
     * in file order.
     */
    final Map<String, String> campos = new LinkedHashMap<>();

    LineaTxt(String etiqueta) {
        this.etiqueta = etiqueta;
    }

    // ---------- escritura ----------

    LineaTxt put(String campo, Object valor) {
        // Null values are left out, so reading the line back gives null for that field.
        if (valor != null) {
            String texto;
            if (valor instanceof BigDecimal) {
                // toPlainString avoids exponent notation: unscaled value 1 with scale -3 prints as
                // 1000, not 1E+3. Trailing zeros, as in 2.50, are kept.
                texto = ((BigDecimal) valor).toPlainString();
            } else if (valor instanceof LocalDateTime) {
                texto = FECHA.format((LocalDateTime) valor);
            } else {
                texto = valor.toString();
            }
            campos.put(campo, texto);
        }
        return this;
    }

    String texto() {
        StringBuilder sb = new StringBuilder(etiqueta);
        campos.forEach((k, v) -> sb.append('|').append(k).append('=').append(escapar(v)));
        return sb.toString();
    }

    /**
     * Inverse of the four escapes leer accepts. '=' needs no escape because leer splits a segment
     * only at its first '='. For example, a|b becomes a\|b.
     */
    static String escapar(String v) {
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '|': sb.append("\\|"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------- lectura ----------

    /** Separa una línea en etiqueta y campos; lanza IllegalArgumentException con el motivo si está mal formada. */
    static LineaTxt leer(String linea) {
        LineaTxt l = null;
        StringBuilder actual = new StringBuilder();
        String campo = null;
        // Runs one step past the end with a sentinel '|', so the last segment is stored by the
        // same branch. A trailing '|' in the line therefore leaves an empty segment, which fails
        // with the missing '=' error.
        for (int i = 0; i <= linea.length(); i++) {
            char c = i < linea.length() ? linea.charAt(i) : '|';
            if (i < linea.length() && c == '\\') {
                if (++i == linea.length()) {
                    throw new IllegalArgumentException("escape incompleto al final de la línea");
                }
                char e = linea.charAt(i);
                switch (e) {
                    // Escaped characters go straight into the buffer, so an escaped '|' never ends
                    // a segment.
                    case '\\': case '|': actual.append(e); break;
                    case 'n': actual.append('\n'); break;
                    case 'r': actual.append('\r'); break;
                    default: throw new IllegalArgumentException("escape desconocido \\" + e);
                }
            } else if (c == '|') {
                if (l == null) {
                    // The tag is trimmed. An '=' before the first '|' stays in the tag, because
                    // the name branch requires l.
                    l = new LineaTxt(actual.toString().trim());
                } else {
                    if (campo == null) {
                        throw new IllegalArgumentException("el campo \"" + actual + "\" no tiene '='");
                    }
                    if (l.campos.containsKey(campo)) {
                        throw new IllegalArgumentException("el campo " + campo + " está repetido");
                    }
                    // Values keep their surrounding spaces; only the typed getters trim.
                    l.campos.put(campo, actual.toString());
                }
                actual.setLength(0);
                campo = null;
            } else if (c == '=' && l != null && campo == null) {
                campo = actual.toString().trim();
                if (campo.isEmpty()) {
                    throw new IllegalArgumentException("hay un campo sin nombre");
                }
                actual.setLength(0);
            } else {
                actual.append(c);
            }
        }
        // Never null here, because the sentinel always creates the record, even for a line with no
        // '|'.
        return l;
    }

    String texto(String campo) {
        // Removing the field marks it as consumed; a second read of the same name returns null.
        return campos.remove(campo);
    }

    BigDecimal decimal(String campo) {
        String v = campos.remove(campo);
        try {
            return v == null ? null : new BigDecimal(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("el campo " + campo + " no es un número: " + v);
        }
    }

    BigInteger entero(String campo) {
        String v = campos.remove(campo);
        try {
            return v == null ? null : new BigInteger(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("el campo " + campo + " no es un entero: " + v);
        }
    }

    LocalDateTime fecha(String campo) {
        String v = campos.remove(campo);
        try {
            return v == null ? null : LocalDateTime.parse(v.trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("el campo " + campo + " no es una fecha yyyy-MM-ddTHH:mm:ss: " + v);
        }
    }

    boolean booleano(String campo) {
        String v = campos.remove(campo);
        // An absent field counts as false, and case is ignored.
        if (v == null || v.trim().equalsIgnoreCase("false")) {
            return false;
        }
        if (v.trim().equalsIgnoreCase("true")) {
            return true;
        }
        throw new IllegalArgumentException("el campo " + campo + " debe ser true o false: " + v);
    }

    /** Falla si quedó algún campo sin leer (nombre desconocido para la etiqueta). */
    void sinSobrantes() {
        // Must run after all the getters for the record, since only unread fields remain in the
        // map.
        if (!campos.isEmpty()) {
            throw new IllegalArgumentException("campo desconocido en " + etiqueta + ": " + String.join(", ", campos.keySet()));
        }
    }
}
