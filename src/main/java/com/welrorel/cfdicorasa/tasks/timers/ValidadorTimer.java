/*
 * Every 24 hours, starting a day after it is built, checks the service and PAC of each branch of
 * each company with that company's RFC. It ends the process when a check fails or throws.
 */
package com.welrorel.cfdicorasa.tasks.timers;

import com.welrorel.cfdicore.Timers;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.objects.Respuesta;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidadorTimer extends Timers {

    private final Logger logger = Logger.getLogger(ValidadorTimer.class);
    private static ValidadorTimer instance;

    /**
     * Built once on the first call, which fixes the schedule; later calls return the same timer.
     */
    public static ValidadorTimer getInstance() {
        if (instance == null) {
            instance = new ValidadorTimer();
        }
        return instance;
    }

    private ValidadorTimer() {
        super(LocalDateTime.now().plusHours(24), 86400000); //24 horas
    }

    @Override
    public void run() {
        try {
            List<String> servs = new ArrayList<>();
            ConfiguracionCFDi configuracion = ConfiguracionCFDi.getInstance();
            configuracion.getEmpresas().stream().map(ConfiguracionEmpresaCFDi::getSucursales).flatMap(Collection::stream).forEach(cs -> {
				try {
					if (!servs.contains(cs.getServicio())) {
						// The RFC comes from the company whose id the branch carries.
						String rfc = configuracion.getEmpresaId(cs.getId_Empresa()).getRfc();
						Respuesta rc = Util.curlValidateServer(rfc, (cs.getServicio() + cs.getPAC()).toUpperCase());
						// A null reply counts as passing, so its key is recorded like a success.
						if (rc != null && !rc.isExito()) {
							logger.error("Error al validar software: " + cs.getServicio() + cs.getPAC());
							System.exit(0);
						} else {
							servs.add(cs.getServicio() + cs.getPAC());
						}
					}
				} catch (Exception e1) {
					logger.error("Error al validar servicio.", e1);
					System.exit(0);
				}
			}
			);
        } catch (Exception e) {
            logger.error("Error al validar servicio.", e);
            System.exit(0);
        }
    }
}
