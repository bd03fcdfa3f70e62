/*
 * Holds the observable state of the PDF generator screen: the two path texts, enable flags for the
 * fields and buttons, the spinner flag and the status message. The controller binds each field
 * both ways to a control, so a change made through a setter or a ...Property() accessor shows on
 * screen, and typing in a text field changes the property. The same instance is passed to
 * GeneradorPdfTask, which reads the two path values from it on its worker thread.
 */
package com.welrorel.cfdicorasa.herramientas.generadorpdf;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class GeneradorPdfProperties {
	
	/**
	 * Path of the chosen XML file; both the click handler and the task turn it into a File.
	 */
	private StringProperty stringXmlTxt = new SimpleStringProperty();
	/**
	 * Bound to the XML text field's disable state; false by default.
	 */
	private BooleanProperty disableXmlTxt = new SimpleBooleanProperty();
	
	/**
	 * Path of the .jasper template, which the task passes as the template file to PDF.generar.
	 */
	private StringProperty stringPlantillaTxt = new SimpleStringProperty();
	private BooleanProperty disablePlantillaTxt = new SimpleBooleanProperty();
	/**
	 * This flag and disableXmlBtn are the disable states of the two browse buttons, both false by
	 * default.
	 */
	private BooleanProperty disablePlantillaBtn = new SimpleBooleanProperty();
	private BooleanProperty disableXmlBtn = new SimpleBooleanProperty();
	
	/**
	 * Starts as "Cargar"; the button's text is bound to it, so that is the caption the generate
	 * button shows.
	 */
	private StringProperty stringGenerar = new SimpleStringProperty("Cargar");
	/**
	 * Set true while a generation is pending, and back to false when it ends or no output file is
	 * chosen.
	 */
	private BooleanProperty disableGenerar = new SimpleBooleanProperty();
	/**
	 * Drives the progress indicator's visibility and is toggled together with disableGenerar.
	 */
	private BooleanProperty visibleWorking = new SimpleBooleanProperty();
	/**
	 * Status message for the info label; the controller overwrites it at each step, so only the
	 * latest message shows.
	 */
	private StringProperty stringInfoLabel = new SimpleStringProperty();

	/**
	 * The getters and setters read and write the value; each ...Property() method returns the
	 * field itself, so callers can bind to it or listen to it.
	 */
	public String getStringXmlTxt() {
		return stringXmlTxt.get();
	}

	public StringProperty stringXmlTxtProperty() {
		return stringXmlTxt;
	}

	public void setStringXmlTxt(String stringXmlTxt) {
		this.stringXmlTxt.set(stringXmlTxt);
	}

	public boolean isDisableXmlTxt() {
		return disableXmlTxt.get();
	}

	public BooleanProperty disableXmlTxtProperty() {
		return disableXmlTxt;
	}

	public void setDisableXmlTxt(boolean disableXmlTxt) {
		this.disableXmlTxt.set(disableXmlTxt);
	}

	public String getStringPlantillaTxt() {
		return stringPlantillaTxt.get();
	}

	public StringProperty stringPlantillaTxtProperty() {
		return stringPlantillaTxt;
	}

	public void setStringPlantillaTxt(String stringPlantillaTxt) {
		this.stringPlantillaTxt.set(stringPlantillaTxt);
	}

	public boolean isDisablePlantillaTxt() {
		return disablePlantillaTxt.get();
	}

	public BooleanProperty disablePlantillaTxtProperty() {
		return disablePlantillaTxt;
	}

	public void setDisablePlantillaTxt(boolean disablePlantillaTxt) {
		this.disablePlantillaTxt.set(disablePlantillaTxt);
	}

	public boolean isDisablePlantillaBtn() {
		return disablePlantillaBtn.get();
	}

	public BooleanProperty disablePlantillaBtnProperty() {
		return disablePlantillaBtn;
	}

	public void setDisablePlantillaBtn(boolean disablePlantillaBtn) {
		this.disablePlantillaBtn.set(disablePlantillaBtn);
	}

	public boolean isDisableXmlBtn() {
		return disableXmlBtn.get();
	}

	public BooleanProperty disableXmlBtnProperty() {
		return disableXmlBtn;
	}

	public void setDisableXmlBtn(boolean disableXmlBtn) {
		this.disableXmlBtn.set(disableXmlBtn);
	}

	public String getStringGenerar() {
		return stringGenerar.get();
	}

	public StringProperty stringGenerarProperty() {
		return stringGenerar;
	}

	public void setStringGenerar(String stringGenerar) {
		this.stringGenerar.set(stringGenerar);
	}

	public boolean isDisableGenerar() {
		return disableGenerar.get();
	}

	public BooleanProperty disableGenerarProperty() {
		return disableGenerar;
	}

	public void setDisableGenerar(boolean disableGenerar) {
		this.disableGenerar.set(disableGenerar);
	}

	public boolean isVisibleWorking() {
		return visibleWorking.get();
	}

	public BooleanProperty visibleWorkingProperty() {
		return visibleWorking;
	}

	public void setVisibleWorking(boolean visibleWorking) {
		this.visibleWorking.set(visibleWorking);
	}

	public String getStringInfoLabel() {
		return stringInfoLabel.get();
	}

	public StringProperty stringInfoLabelProperty() {
		return stringInfoLabel;
	}

	public void setStringInfoLabel(String stringInfoLabel) {
		this.stringInfoLabel.set(stringInfoLabel);
	}

	
}
