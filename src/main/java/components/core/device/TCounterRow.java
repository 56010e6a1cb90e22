/*
 * Holds one row of fifty long counter slots plus an id and a record timestamp, and is annotated
 * for XML binding and the StoreMapper entity mapping. Every slot starts at -99999, which
 * calculateCounterPair treats as "no value". buildCounterSum turns two rows into a third row of
 * per-slot non-negative differences, and copy and the copy constructor move slot values from one
 * row to another. Each operation that changes the slots restamps recordTimestamp with the current
 * time, and needsSync compares that stamp against a caller-supplied reference to decide whether
 * the row must be sent again.
 */
package components.core.device;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.common.mapper.StoreMapper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TCounterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    public TCounterRow() {

    }

    /**
     * Builds a copy by reflection through BeanUtils.copyObject, so it may throw the reflective
     * exceptions that call declares. It then resets counterId to 0 so the copy does not carry the
     * source's id, and stamps the copy with the current time rather than the source's time.
     */
    public TCounterRow(TCounterRow counter) throws IllegalAccessException, NoSuchFieldException {
        BeanUtils.copyObject(counter, this, true);
        this.counterId = 0;
        this.updateTimestamp();
    }

    /**
     * Row id. The default constructor leaves it at 0, the copy constructor forces it to 0, and
     * buildCounterSum and copy never touch it.
     */
    public int counterId;
    /**
     * -99999 marks an unset slot. Any negative slot makes calculateCounterPair return this marker
     * again, so an unset value in either input row stays unset in a derived row.
     */
    public long tc1 = -99999;
    public long tc2 = -99999;
    public long tc3 = -99999;
    public long tc4 = -99999;
    public long tc5 = -99999;
    public long tc6 = -99999;
    public long tc7 = -99999;
    public long tc8 = -99999;
    public long tc9 = -99999;

    public long tc10 = -99999;
    public long tc11 = -99999;
    public long tc12 = -99999;
    public long tc13 = -99999;
    public long tc14 = -99999;
    public long tc15 = -99999;
    public long tc16 = -99999;
    public long tc17 = -99999;
    public long tc18 = -99999;
    public long tc19 = -99999;

    public long tc20 = -99999;
    public long tc21 = -99999;
    public long tc22 = -99999;
    public long tc23 = -99999;
    public long tc24 = -99999;
    public long tc25 = -99999;
    public long tc26 = -99999;
    public long tc27 = -99999;
    public long tc28 = -99999;
    public long tc29 = -99999;

    public long tc30 = -99999;
    public long tc31 = -99999;
    public long tc32 = -99999;
    public long tc33 = -99999;
    public long tc34 = -99999;
    public long tc35 = -99999;
    public long tc36 = -99999;
    public long tc37 = -99999;
    public long tc38 = -99999;
    public long tc39 = -99999;

    public long tc40 = -99999;
    public long tc41 = -99999;
    public long tc42 = -99999;
    public long tc43 = -99999;
    public long tc44 = -99999;
    public long tc45 = -99999;
    public long tc46 = -99999;
    public long tc47 = -99999;
    public long tc48 = -99999;
    public long tc49 = -99999;
    public long tc50 = -99999;
    
    
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    /**
     * Stamps the row with the current wall-clock time in milliseconds. The default constructor
     * does not call this, so recordTimestamp is null until some method sets it.
     */
    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    /**
     * Moves recordTimestamp forward only, keeping the later of the two stamps.
     * this.recordTimestamp must already be set, because before() is called on it.
     */
    public void updateMaxTimestamp(Timestamp recordTimestamp) {
        if (this.recordTimestamp.before(recordTimestamp)) {
            this.recordTimestamp = recordTimestamp;
        }
    }

    /**
     * Answers true when syncAll is set, when there is no reference stamp, when this row has no
     * stamp, or when this row's stamp is strictly later than the reference. For example, with
     * equal stamps compareTo returns 0 and the result is false.
     */
    public boolean needsSync(boolean syncAll, Timestamp timeStamp) {
        if (syncAll) {
            return true;
        }

        if (timeStamp == null) {
            return true;
        }
        if (this.recordTimestamp == null) {
            return true;
        }
        if (this.recordTimestamp.compareTo(timeStamp) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Derives one slot of a difference row. For old 100 and new 150 it returns 50. If either value
     * is negative, for example the unset marker -99999, it returns -99999.
     */
    private static long calculateCounterPair(long tcOld, long tcNew) {
        if (tcNew < 0 || tcOld < 0) {
            return -99999;
        }
        long result = tcNew - tcOld;
        // A drop, such as old 150 and new 100, gives -50, which is clamped to 0 so a derived slot
        // is never negative except for the unset marker.
        return (result >= 0 ? result : 0);

    }

    /**
     * Fills result with per-slot differences new minus old, using calculateCounterPair for each of
     * the fifty slots. A caller may pass an existing row to reuse it, and that row is returned.
     * Only the tc slots and recordTimestamp are written, so counterId of a reused row is kept.
     */
    public static TCounterRow buildCounterSum(TCounterRow counterOld, TCounterRow counterNew, TCounterRow result) {
        // With no row to fill, a fresh one is made. It has all slots at -99999 and a null
        // timestamp.
        if (result == null) {
            result = new TCounterRow();
        }
        // If either input row is missing, result is returned without any changes: a fresh row
        // stays all unset and unstamped, and a reused row keeps its old values.
        if (counterNew == null || counterOld == null) {
            return result;
        }

        result.tc1 = calculateCounterPair(counterOld.tc1, counterNew.tc1);
        result.tc2 = calculateCounterPair(counterOld.tc2, counterNew.tc2);
        result.tc3 = calculateCounterPair(counterOld.tc3, counterNew.tc3);
        result.tc4 = calculateCounterPair(counterOld.tc4, counterNew.tc4);
        result.tc5 = calculateCounterPair(counterOld.tc5, counterNew.tc5);
        result.tc6 = calculateCounterPair(counterOld.tc6, counterNew.tc6);
        result.tc7 = calculateCounterPair(counterOld.tc7, counterNew.tc7);
        result.tc8 = calculateCounterPair(counterOld.tc8, counterNew.tc8);
        result.tc9 = calculateCounterPair(counterOld.tc9, counterNew.tc9);

        result.tc10 = calculateCounterPair(counterOld.tc10, counterNew.tc10);
        result.tc11 = calculateCounterPair(counterOld.tc11, counterNew.tc11);
        result.tc12 = calculateCounterPair(counterOld.tc12, counterNew.tc12);
        result.tc13 = calculateCounterPair(counterOld.tc13, counterNew.tc13);
        result.tc14 = calculateCounterPair(counterOld.tc14, counterNew.tc14);
        result.tc15 = calculateCounterPair(counterOld.tc15, counterNew.tc15);
        result.tc16 = calculateCounterPair(counterOld.tc16, counterNew.tc16);
        result.tc17 = calculateCounterPair(counterOld.tc17, counterNew.tc17);
        result.tc18 = calculateCounterPair(counterOld.tc18, counterNew.tc18);
        result.tc19 = calculateCounterPair(counterOld.tc19, counterNew.tc19);

        result.tc20 = calculateCounterPair(counterOld.tc20, counterNew.tc20);
        result.tc21 = calculateCounterPair(counterOld.tc21, counterNew.tc21);
        result.tc22 = calculateCounterPair(counterOld.tc22, counterNew.tc22);
        result.tc23 = calculateCounterPair(counterOld.tc23, counterNew.tc23);
        result.tc24 = calculateCounterPair(counterOld.tc24, counterNew.tc24);
        result.tc25 = calculateCounterPair(counterOld.tc25, counterNew.tc25);
        result.tc26 = calculateCounterPair(counterOld.tc26, counterNew.tc26);
        result.tc27 = calculateCounterPair(counterOld.tc27, counterNew.tc27);
        result.tc28 = calculateCounterPair(counterOld.tc28, counterNew.tc28);
        result.tc29 = calculateCounterPair(counterOld.tc29, counterNew.tc29);

        result.tc30 = calculateCounterPair(counterOld.tc30, counterNew.tc30);
        result.tc31 = calculateCounterPair(counterOld.tc31, counterNew.tc31);
        result.tc32 = calculateCounterPair(counterOld.tc32, counterNew.tc32);
        result.tc33 = calculateCounterPair(counterOld.tc33, counterNew.tc33);
        result.tc34 = calculateCounterPair(counterOld.tc34, counterNew.tc34);
        result.tc35 = calculateCounterPair(counterOld.tc35, counterNew.tc35);
        result.tc36 = calculateCounterPair(counterOld.tc36, counterNew.tc36);
        result.tc37 = calculateCounterPair(counterOld.tc37, counterNew.tc37);
        result.tc38 = calculateCounterPair(counterOld.tc38, counterNew.tc38);
        result.tc39 = calculateCounterPair(counterOld.tc39, counterNew.tc39);
        
        result.tc40 = calculateCounterPair(counterOld.tc40, counterNew.tc40);
        result.tc41 = calculateCounterPair(counterOld.tc41, counterNew.tc41);
        result.tc42 = calculateCounterPair(counterOld.tc42, counterNew.tc42);
        result.tc43 = calculateCounterPair(counterOld.tc43, counterNew.tc43);
        result.tc44 = calculateCounterPair(counterOld.tc44, counterNew.tc44);
        result.tc45 = calculateCounterPair(counterOld.tc45, counterNew.tc45);
        result.tc46 = calculateCounterPair(counterOld.tc46, counterNew.tc46);
        result.tc47 = calculateCounterPair(counterOld.tc47, counterNew.tc47);
        result.tc48 = calculateCounterPair(counterOld.tc48, counterNew.tc48);
        result.tc49 = calculateCounterPair(counterOld.tc49, counterNew.tc49);

        result.tc50 = calculateCounterPair(counterOld.tc50, counterNew.tc50);
        
        // The stamp is set only after all fifty slots are written, so a row returned early by the
        // null check never gets a new stamp.
        result.updateTimestamp();

        return result;
    }

    /**
     * Overwrites the fifty tc slots with tcNew's values, keeping this row's counterId. tcNew must
     * not be null. The row is then stamped with the current time rather than tcNew's stamp.
     */
    public void copy(TCounterRow tcNew) {

        this.tc1 = tcNew.tc1;
        this.tc2 = tcNew.tc2;
        this.tc3 = tcNew.tc3;
        this.tc4 = tcNew.tc4;
        this.tc5 = tcNew.tc5;
        this.tc6 = tcNew.tc6;
        this.tc7 = tcNew.tc7;
        this.tc8 = tcNew.tc8;
        this.tc9 = tcNew.tc9;

        this.tc10 = tcNew.tc10;
        this.tc11 = tcNew.tc11;
        this.tc12 = tcNew.tc12;
        this.tc13 = tcNew.tc13;
        this.tc14 = tcNew.tc14;
        this.tc15 = tcNew.tc15;
        this.tc16 = tcNew.tc16;
        this.tc17 = tcNew.tc17;
        this.tc18 = tcNew.tc18;
        this.tc19 = tcNew.tc19;

        this.tc20 = tcNew.tc20;
        this.tc21 = tcNew.tc21;
        this.tc22 = tcNew.tc22;
        this.tc23 = tcNew.tc23;
        this.tc24 = tcNew.tc24;
        this.tc25 = tcNew.tc25;
        this.tc26 = tcNew.tc26;
        this.tc27 = tcNew.tc27;
        this.tc28 = tcNew.tc28;
        this.tc29 = tcNew.tc29;

        this.tc30 = tcNew.tc30;
        this.tc31 = tcNew.tc31;
        this.tc32 = tcNew.tc32;
        this.tc33 = tcNew.tc33;
        this.tc34 = tcNew.tc34;
        this.tc35 = tcNew.tc35;
        this.tc36 = tcNew.tc36;
        this.tc37 = tcNew.tc37;
        this.tc38 = tcNew.tc38;
        this.tc39 = tcNew.tc39;

        this.tc40 = tcNew.tc40;
        this.tc41 = tcNew.tc41;
        this.tc42 = tcNew.tc42;
        this.tc43 = tcNew.tc43;
        this.tc44 = tcNew.tc44;
        this.tc45 = tcNew.tc45;
        this.tc46 = tcNew.tc46;
        this.tc47 = tcNew.tc47;
        this.tc48 = tcNew.tc48;
        this.tc49 = tcNew.tc49;
        
        this.tc50 = tcNew.tc50;


        this.updateTimestamp();

    }

}
