/*
 * Adds an owner reference to a read-write-locked list and can pass a new owner down to its
 * elements.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.BaseParentObject;

import javax.xml.bind.annotation.XmlTransient;

public class BaseParentList<T> extends ReadWriteLockList<T> {
    @XmlTransient
    public Object parent = null;

    protected BaseParentList() {
    }

    public BaseParentList(Object p) {
        super();
        this.parent = p;
    }

    @Override
    protected void finalize() throws Throwable {
        parent = null;
        super.finalize();
    }

    public void setParent(Object parent){
        this.parent = parent;
        for (T t : this) {
            // Only elements whose direct superclass is exactly BaseParentObject are updated; plain
            // BaseParentObject instances and deeper subclasses keep their old parent.
            if (t.getClass().getSuperclass().equals(BaseParentObject.class)) {
                BaseParentObject bpo = (BaseParentObject) t;
                bpo.setParent(parent);
            }
        }
    }
}
