/*
 * Runs one PDF generation off the FX thread as a JavaFX Task whose Boolean result reports the
 * outcome. The constructor captures the shared properties, the output file and the company and
 * branch settings. call() reads the XML and template paths, gets a PDF implementation from
 * FactoryPDF for that XML and output file, and has it generate.
 */
package com.welrorel.cfdicorasa.herramientas.generadorpdf;

import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.pdf.FactoryPDF;
import com.welrorel.cfdicore.pdf.PDF;

import java.io.File;

import javafx.concurrent.Task;

import org.apache.log4j.Logger;

public class GeneradorPdfTask extends Task<Boolean>{
	
	private final Logger logger = Logger.getLogger(GeneradorPdfTask.class);
	
	private final GeneradorPdfProperties properties;
	/**
	 * ce and cs may be null when no configuration was found; they are passed through unchanged.
	 */
	private final ConfiguracionEmpresaCFDi ce;
	private final ConfiguracionSucursalCFDi cs;
	private final File pdf;
	
	GeneradorPdfTask(GeneradorPdfProperties properties,File pdf,ConfiguracionEmpresaCFDi ce, ConfiguracionSucursalCFDi cs){
		this.properties = properties;
		this.pdf = pdf;
		this.ce = ce;
		this.cs = cs;
	}

	@Override
	protected Boolean call() {
		
		// null means an error, false means no output file was chosen
		Boolean bol = null;
		
		try{
			
			if(pdf!=null){
				File xml = new File(properties.stringXmlTxtProperty().getValue());
				File jasper = new File(properties.stringPlantillaTxtProperty().getValue());
				
				PDF p = FactoryPDF.createPdfClass(xml, pdf);
				
				p.generar(xml, jasper, ce, cs);

				bol = new Boolean(true);
			}
			else{
				bol = new Boolean(false);
			}
			
			
			
		}catch(Exception e){
			// The exception is logged and swallowed, so bol stays null and the task ends as
			// succeeded with a null value instead of failing.
			logger.error("Error al generar PDF.", e);
		}
		
		
		return bol;
	}

}
