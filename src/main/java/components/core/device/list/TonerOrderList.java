/*
 * Holds the orders of one toner behind the lock inherited from BaseParentList, with lookups,
 * removal of handled orders and a merge with server orders. getMaxId picks the most recent order,
 * which clearHandled may put back after it removes every handled order; addTonerOrder runs that
 * cleanup before each insert. sync applies local and server deletions, merges each server order
 * into this list or into the stored record, and returns the orders that were merged from the store
 * so the caller can send them back.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerOrderList extends BaseParentList<TonerOrder> {

    /**
     * No-argument constructor for JAXB; sync also uses it for its return list, which is built
     * without a parent toner.
     */
    private TonerOrderList() {}

    public TonerOrderList(Toner parent) {
        super(parent);
    }

    /**
     * Starts from a 2000-01-01 baseline and keeps the order with the latest tonerOrderDate; on an
     * equal date the earlier order in the list stays. An order whose id passes isNullOrEmpty0 is
     * taken whatever its date and sets the new baseline. Returns null for an empty list or when no
     * order passes either test.
     */
    public TonerOrder getMaxId() throws InterruptedException {
        this.getReadLock();
        TonerOrder latestOrder = null;
        Timestamp timestamp = null;

        try {
            timestamp = new Timestamp((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS")).parse("2000-01-01 00:00:00.0000").getTime());
        } catch (ParseException ex) {/* ignore */}

        try {
            for (TonerOrder order : this) {
                if (order.tonerOrderDate.compareTo(timestamp) > 0 || StringUtils.isNullOrEmpty0(order.tonerOrderId)) {
                    timestamp = order.tonerOrderDate;
                    latestOrder = order;
                }
            }

            if (latestOrder != null)
                return latestOrder;

        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * Collects the orders whose tonerOrderSend flag is not set.
     */
    public List<TonerOrder> getUnsend() throws InterruptedException {
        ArrayList<TonerOrder> unsendOrders = new ArrayList<TonerOrder>();
        this.getReadLock();
        try {
            for (TonerOrder order : this) {
                if (!order.tonerOrderSend) {
                    unsendOrders.add(order);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return unsendOrders;
    }

    /**
     * Uses tonerOrderId.equals(key); returns the first match in list order, or null when there is
     * none.
     */
    public TonerOrder getById(String key) throws InterruptedException {
        this.getReadLock();
        try {
            for (TonerOrder order : this) {
                if (order.tonerOrderId.equals(key)) {
                    return order;
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * Finds the latest order first, then removes every order with orderHandled set. With
     * loadLatest, the latest order is appended again if it was handled, so the most recent order
     * survives the cleanup. For example, with A newest and handled, B handled and C open, the list
     * becomes C, A, or only C without loadLatest.
     */
    public void clearHandled(boolean loadLatest) throws InterruptedException {

        TonerOrder latestOrder = this.getMaxId();
        // Handled orders are gathered into a separate list first, so nothing is removed while this
        // list is being iterated.
        ArrayList<TonerOrder> handledOrders = new ArrayList<TonerOrder>();
        for (TonerOrder o : this) {
            if (o.orderHandled) {
                handledOrders.add(o);
            }
        }

        Iterator it = handledOrders.iterator();
        while (it.hasNext()) {
            TonerOrder order = (TonerOrder) it.next();
            this.remove(order);
        }

        if (latestOrder != null && loadLatest && latestOrder.orderHandled) {
            this.add(latestOrder);
        }
    }

    /**
     * Returns false for null and adds nothing; otherwise every handled order is dropped, without
     * keeping the latest, before the new order is appended.
     */
    public boolean addTonerOrder(TonerOrder order) throws InterruptedException {
        if (order != null) {
            this.getWriteLock();
            try {
                this.clearHandled(false);
                this.add(order);
            } finally {
                this.releaseWriteLock();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The order is looked up under the read lock and removed under the write lock; an unknown id
     * changes nothing.
     */
    public void removeById(String id) throws InterruptedException {

        TonerOrder order = this.getById(id);

        this.getWriteLock();
        try {
            if (order != null) {
                this.remove(order);
            }
        } finally {
            this.releaseWriteLock();
        }
    }


    /**
     * Returns the orders that existed only in the store, after server data is merged into them, so
     * they can be sent to the server. Orders already in this list are merged in place and
     * persisted but not returned. The method ends with clearHandled(true).
     */
    public TonerOrderList sync(TonerOrderList serverOrders, ObjectChangesList serverChanges, ObjectChangesList localChanges, IAgentHandlers agentHandler, boolean tenantServer) throws Exception {
        TonerOrderList sendToServer = new TonerOrderList();

        try {

            // Each local deletion removes the order here and calls deleteTonerOrder with the order
            // that was looked up; every deletion has its own catch, so the loop continues after a
            // failure.
            for (ObjectChange deletion : localChanges.getDeletions("TonerOrder")) {
                TonerOrder dbOder = null;
                try {
                    dbOder = this.getById(deletion.objectId);
                    if (dbOder != null) {
                        this.removeById(deletion.objectId);
                    }
                    agentHandler.getStoreHandler().deleteTonerOrder(dbOder);

                } catch (Exception ex) {
                    AgentErrorHandler.handleException(ex);
                }
            }

            // Server deletions only trim serverOrders, so deleted orders are skipped by the merge
            // below.
            for (ObjectChange deletion : serverChanges.getDeletions("TonerOrder")) {

                TonerOrder dbOder = null;
                try {
                    dbOder = serverOrders.getById(deletion.objectId);
                    if (dbOder != null) {
                        serverOrders.removeById(deletion.objectId);
                    }
                } catch (Exception ex) {
                    AgentErrorHandler.handleException(ex);
                }
            }

            for (TonerOrder serverOrder : serverOrders) {
                TonerOrder localOrder = this.getById(serverOrder.tonerOrderId);

                if (localOrder == null) {
                    // Fall 1: Server hat Auftrag, der hier nicht existiert

                    TonerOrder dbOrder = agentHandler.getStoreHandler().getTonerOrder(serverOrder.tonerOrderId);
                    // The store still has the order. With tenantServer, the stored fulfilment
                    // fields are first put onto the server order; the merged record is then
                    // persisted and queued for the server.
                    if (dbOrder != null) {
                        if (tenantServer)
                            this.keepServerOrderStates(dbOrder, serverOrder);

                        // syncPropertyChanges compares the two orders against both change lists;
                        // when it reports a changed stamp, updateMaxTimestamp is called with the
                        // stored record's timestamp.
                        boolean stampChanged = serverOrder.syncPropertyChanges(dbOrder, serverChanges, localChanges);
                        if (stampChanged)
                            serverOrder.updateMaxTimestamp(dbOrder.recordTimestamp);

                        BeanUtils.copyObject(serverOrder, dbOrder, true);
                        // tonerChangedDate and recordTimestamp are assigned explicitly after
                        // copyObject, so the stored order ends up with the server's values for
                        // both.
                        dbOrder.tonerChangedDate = serverOrder.tonerChangedDate;

                        dbOrder.recordTimestamp = serverOrder.recordTimestamp;
                        agentHandler.getStoreHandler().persistTonerOrder(dbOrder, true);
                        // serverOrder now refers to the stored object, so the list returned to the
                        // caller holds the persisted instance.
                        serverOrder = dbOrder;

                        sendToServer.add(serverOrder);

                    } else {
                        // With no stored record, the order is taken over only when the device
                        // handler knows its device and that device's toner list contains its
                        // tonerId; otherwise it is not added.
                        NetworkDevice serverDevice = agentHandler.getDeviceHandler().getDeviceById(serverOrder.deviceId);
                        if (serverDevice != null) {
                            if (serverDevice.printDevice.toners.getById(serverOrder.tonerId) != null) {
                                this.add(serverOrder);
                                agentHandler.getStoreHandler().persistTonerOrder(serverOrder, true);
                            }
                        }
                    }

                } else {
                    // Fall 2: Lokaler Auftrag (Agent)
                    if (tenantServer && !AgentManager.getInstance().isSubAgent())
                        this.keepServerOrderStates(localOrder, serverOrder);

                    // Same merge as for stored orders, but the result stays in this list and is
                    // not queued for the server. Fulfilment fields are kept only on a main agent
                    // with tenantServer.
                    boolean stampChanged = serverOrder.syncPropertyChanges(localOrder, serverChanges, localChanges);
                    if (stampChanged)
                        serverOrder.updateMaxTimestamp(localOrder.recordTimestamp);
                    BeanUtils.copyObject(serverOrder, localOrder, true);
                    localOrder.tonerChangedDate = serverOrder.tonerChangedDate;

                    localOrder.recordTimestamp = serverOrder.recordTimestamp;

                    agentHandler.getStoreHandler().persistTonerOrder(localOrder, true);
                }
            }

            // Handled orders are removed after the merge, and the latest one is kept if it was
            // handled.
            this.clearHandled(true);

        } finally {
            this.releaseWriteLock(LogManager.logger.getLogSync());
        }

        return sendToServer;
    }

    /**
     * Copies the push, ERP, remark, package, tracking and delivery fields from the first argument
     * onto the second. The copyObject that follows therefore writes these local values back
     * instead of the server's.
     */
    private void keepServerOrderStates(TonerOrder dbOrder, TonerOrder order) {
        //Map Tenantserver Data
        order.tonerOrderPushed = dbOrder.tonerOrderPushed;
        order.tonerOrderPushedDate = dbOrder.tonerOrderPushedDate;
        order.erpHandled = dbOrder.erpHandled;
        order.externalOrderId = dbOrder.externalOrderId;
        order.orderRemark = dbOrder.orderRemark;

        order.packageSend = dbOrder.packageSend;
        order.packageSendDate = dbOrder.packageSendDate;
        order.packageNo = dbOrder.packageNo;
        order.trackingLink = dbOrder.trackingLink;
        order.transportProvider = dbOrder.transportProvider;

        order.deliveryState = dbOrder.deliveryState;
        order.deliveryDate = dbOrder.deliveryDate;
        order.deliveryPerson = dbOrder.deliveryPerson;
    }
}
