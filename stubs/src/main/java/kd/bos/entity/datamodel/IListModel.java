/*
 * Stand-in for the host platform's list model: whether the list's query takes the default order.
 */
package kd.bos.entity.datamodel;

public interface IListModel {
    void setDefaultOrder(boolean defaultOrder);

    boolean isDefaultOrder();
}
