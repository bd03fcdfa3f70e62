/*
 * Wraps the credit table's row list in an ObjectProperty that starts with an empty list, so rows
 * can be added right away. setTabla swaps in a new list, which the table follows through the
 * controller's bidirectional binding.
 */
package com.welrorel.cfdicorasa.herramientas.consultacreditos;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ConsultaCreditosProperties {    
    private ObjectProperty<ObservableList<TablaConsultaCreditos>> tabla;

    public ConsultaCreditosProperties() {
        this.tabla = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    }
    
    ObjectProperty<ObservableList<TablaConsultaCreditos>> tablaProperty(){
        return tabla;
    }
    
    public void setTabla(ObservableList<TablaConsultaCreditos> tabla){
        this.tabla.set(tabla);
    }

}
