/*
 * Stand-in for the host platform's data model listener: what a form plug-in hears from the model.
 */
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);
}
