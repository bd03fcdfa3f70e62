/*
 * Holds the observable state of the XML loader screen: button text, path, PAC, serie, status text,
 * disable flags, the single-file flag, progress and the result list. The controller binds its
 * controls to these properties and hands the same instance to the import task. Package-private
 * accessors keep most of the state within this package, and only getTabla and setTabla are public.
 */
package com.welrorel.cfdicorasa.herramientas.cargadorxml;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CargadorXmlProperties {

	/**
	 * Every string except the button text starts as null. So stringPac stays null until a PAC
	 * button is picked, which is why the success handler calls equalsIgnoreCase on the literal
	 * rather than on this value.
	 */
	private StringProperty 	stringCargarXmls = new SimpleStringProperty("Cargar XMLs"),
							stringRutaXml = new SimpleStringProperty(),
							stringPac = new SimpleStringProperty(),
							stringOtroPacTxt = new SimpleStringProperty(),
							stringSerieLocal = new SimpleStringProperty(),
							stringInfoLabel = new SimpleStringProperty();
	private BooleanProperty disableCargarXmls = new SimpleBooleanProperty(),
							disableExaminar = new SimpleBooleanProperty(),
							disableRutaXml = new SimpleBooleanProperty(),
							disableFel = new SimpleBooleanProperty(),
							disableFd = new SimpleBooleanProperty(),
							disableProd = new SimpleBooleanProperty(),
							disableOtro = new SimpleBooleanProperty(),
							disableIndividual = new SimpleBooleanProperty(),
							disableSerieLocal = new SimpleBooleanProperty(),
							disableOtroPacTxt = new SimpleBooleanProperty(true),
							booleanIndividual = new SimpleBooleanProperty();
	private DoubleProperty doubleProgressBar = new SimpleDoubleProperty();
	/**
	 * The list is created once here. The controller's clear() empties this same list and does not
	 * replace it.
	 */
	private ObjectProperty<ObservableList<TablaCargadorXml>> tabla = new SimpleObjectProperty<>(FXCollections.observableArrayList());

	/**
	 * The constructor is package-private, so only this package can create the shared state.
	 */
	CargadorXmlProperties() {}

	StringProperty stringCargarXmlsProperty() {
		return stringCargarXmls;
	}

	BooleanProperty disableCargarXmlsProperty() {
		return disableCargarXmls;
	}

	BooleanProperty disableExaminarProperty() {
		return disableExaminar;
	}

	StringProperty stringRutaXmlProperty() {
		return stringRutaXml;
	}

	BooleanProperty disableRutaXmlProperty() {
		return disableRutaXml;
	}

	StringProperty stringPacProperty() {
		return stringPac;
	}

	BooleanProperty disableFelProperty() {
		return disableFel;
	}

	BooleanProperty disableFdProperty() {
		return disableFd;
	}

	BooleanProperty disableProdProperty() {
		return disableProd;
	}

	BooleanProperty disableOtroProperty() {
		return disableOtro;
	}

	StringProperty stringOtroPacTxtProperty() {
		return stringOtroPacTxt;
	}
	
	BooleanProperty disableOtroPacTxtProperty() {
		return disableOtroPacTxt;
	}

	BooleanProperty booleanIndividualProperty() {
		return booleanIndividual;
	}

	BooleanProperty disableIndividualProperty() {
		return disableIndividual;
	}

	StringProperty stringSerieLocalProperty() {
		return stringSerieLocal;
	}

	BooleanProperty disableSerieLocalProperty() {
		return disableSerieLocal;
	}

	DoubleProperty doubleProgressBarProperty() {
		return doubleProgressBar;
	}

	StringProperty stringInfoLabelProperty() {
		return stringInfoLabel;
	}
	
	/**
	 * Returns the live list the table shows, not a copy, so changes to it appear on screen.
	 */
	public ObservableList<TablaCargadorXml> getTabla(){
		return tabla.get();
	}

	ObjectProperty<ObservableList<TablaCargadorXml>> tablaProperty(){
		return tabla;
	}
	/**
	 * Replaces the whole list, and the table follows through its two-way binding on items.
	 */
	public void setTabla(ObservableList<TablaCargadorXml> tabla){
		this.tabla.set(tabla);
	}
}
