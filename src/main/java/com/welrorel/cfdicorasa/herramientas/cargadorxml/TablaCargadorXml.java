/*
 * One result row for the loader table. It holds the file's name, the general message from its
 * Respuesta and the Respuesta itself, which is opened in the details window on double-click.
 */
package com.welrorel.cfdicorasa.herramientas.cargadorxml;

import com.welrorel.cfdicore.objects.Respuesta;

import java.io.File;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

@SuppressWarnings("restriction")
class TablaCargadorXml {

	private StringProperty 	documento,
			mensaje;
	private ObjectProperty<Respuesta> resp;

	/**
	 * Both arguments are used at once, so neither may be null. The message is copied when the row
	 * is built and does not follow later changes to resp.
	 */
	TablaCargadorXml(File file, Respuesta resp) {
		this.documento = new SimpleStringProperty(file.getName());
		this.mensaje = new SimpleStringProperty(resp.getErrorGeneral());
		this.resp = new SimpleObjectProperty<>(resp);
	}

	StringProperty documentoProperty() {
		return documento;
	}

	StringProperty mensajeProperty() {
		return mensaje;
	}
	
	ObjectProperty<Respuesta> respuestaProperty(){
		return resp;
	}
}
