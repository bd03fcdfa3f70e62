package com.welrorel.cfdicore;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Validaciones de sintaxis con expresiones regulares: RFC, correo, fechas de los catálogos del SAT y cuentas
 * bancarias del complemento de pagos según la forma de pago (patrones del catálogo c_FormaPago).
 */
public class ValidacionesRegex {

    private static final Pattern RFC = Pattern.compile(
            "[A-Z&Ñ]{3,4}[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])[A-Z0-9]{2}[0-9A]");
    private static final Pattern CORREO = Pattern.compile(
            "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern FECHA_EXCEL = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4}");

    private static final String TARJETAS = "[0-9]{10,11}|[0-9]{15,16}|[0-9]{18}|[A-Z0-9_]{10,50}";
    private static final Map<String, Pattern> ORDENANTE = new HashMap<>();
    private static final Map<String, Pattern> BENEFICIARIO = new HashMap<>();

    static {
        ORDENANTE.put("02", Pattern.compile("[0-9]{11}|[0-9]{18}"));
        ORDENANTE.put("03", Pattern.compile("[0-9]{10}|[0-9]{16}|[0-9]{18}"));
        ORDENANTE.put("04", Pattern.compile("[0-9]{16}"));
        ORDENANTE.put("05", Pattern.compile(TARJETAS));
        ORDENANTE.put("06", Pattern.compile("[0-9]{10}"));
        ORDENANTE.put("28", Pattern.compile("[0-9]{16}"));
        ORDENANTE.put("29", Pattern.compile("[0-9]{15,16}"));
        BENEFICIARIO.put("02", Pattern.compile(TARJETAS));
        BENEFICIARIO.put("03", Pattern.compile("[0-9]{10}|[0-9]{18}"));
        BENEFICIARIO.put("04", Pattern.compile(TARJETAS));
        BENEFICIARIO.put("05", Pattern.compile(TARJETAS));
        BENEFICIARIO.put("28", Pattern.compile(TARJETAS));
        BENEFICIARIO.put("29", Pattern.compile(TARJETAS));
    }

    /** RFC de persona moral (12) o física (13) en mayúsculas, con fecha válida en su forma. */
    public boolean isRFC(String rfc) {
        return rfc != null && RFC.matcher(rfc).matches();
    }

    /** Dirección de correo; se ignoran los espacios alrededor. */
    public boolean isCorreo(String correo) {
        return correo != null && CORREO.matcher(correo.trim()).matches();
    }

    /** Fecha de los archivos Excel de catálogos del SAT: dd/MM/yyyy. */
    public boolean isFechaCatExcel(String fecha) {
        return fecha != null && FECHA_EXCEL.matcher(fecha.trim()).matches();
    }

    /**
     * Cuenta ordenante válida para la forma de pago. "99" (por definir) no tiene patrón; las formas sin cuenta
     * (efectivo, compensación...) no admiten ninguna.
     */
    public boolean isCuentaOrdenante(String formaPago, String cuenta) {
        return cuentaValida(ORDENANTE, formaPago, cuenta);
    }

    /** Cuenta beneficiaria válida para la forma de pago, con las mismas reglas que {@link #isCuentaOrdenante}. */
    public boolean isCuentaBeneficiario(String formaPago, String cuenta) {
        return cuentaValida(BENEFICIARIO, formaPago, cuenta);
    }

    private static boolean cuentaValida(Map<String, Pattern> patrones, String formaPago, String cuenta) {
        if (formaPago == null || cuenta == null) {
            return false;
        }
        if ("99".equals(formaPago)) {
            return true;
        }
        Pattern p = patrones.get(formaPago);
        return p != null && p.matcher(cuenta).matches();
    }
}
