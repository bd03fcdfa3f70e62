/*
 * Background task that asks the PAC service how many vouchers remain and returns that number as a
 * Long. It returns 0 when the service object could not be built, when the request fails, or when
 * the answer is not numeric. The constructor obtains the service and shows a dialog if that fails.
 * call then runs the query.
 */
package com.welrorel.cfdicorasa.tasks;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.pacs.Pacs;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import javafx.concurrent.Task;

import org.apache.log4j.Logger;

public class ConsultaSaldoTask extends Task<Long> {
    private final Logger logger = Logger.getLogger(ConsultaSaldoTask.class);
    private Pacs pacs = null;

    public ConsultaSaldoTask(ConfiguracionEmpresaCFDi ce, ConfiguracionSucursalCFDi cs) {
        try {
            // If this throws, pacs stays null. call then skips the query and returns 0 instead of
            // failing the task.
            pacs = Pacs.getInstance(ce, cs);
        } catch (Exception e) {
            logger.error("Error al crear instancia de PACs para consultar saldo.",e);
            OpenCorasaDialogs.openStackTrace(null, "Error al crear instancia de PACs para consultar saldo.",e);
        }
    }

    @Override
    protected Long call() {
        if (pacs != null) {
            Respuesta resp = pacs.comprobantesRestantes();

            // The answer is parsed only when it succeeded and its text is numeric. For example, a
            // successful "150" yields 150L, and any other case is logged and yields 0.
            if (resp.isExito() && Util.isNumero(resp.getRespuesta().toString())) {
                return Long.parseLong(resp.getRespuesta().toString());
            } else {
                logger.error("Ocurrió un error al consultar créditos: " + resp.getErrorGeneral() + "\n" + String.join("\n", resp.getErroresDetallados()));
            }
        }
        // Zero is used for every failure, so a caller cannot tell "no credits" apart from "query
        // failed".
        return 0L;
    }
}
