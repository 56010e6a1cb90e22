/*
 * Holds one set of usage counters as public long fields: life count, print, copy, fax and scan
 * figures, duplex, stapling and per-paper-size pages. It also carries the dates, clearing state
 * and linked TCounter rows that belong to them, and is mapped to XML through JAXB and to JSON
 * through Jackson. Every long counter starts at -99999, which each method treats as "not set"
 * rather than as a number, so merging, adding, averaging and differencing keep unset fields unset
 * instead of mixing the marker into arithmetic. calculateTotals derives sub-totals and grand
 * totals from the parts, with the mono and colour totals coming from expressions in a
 * DeviceDefinition evaluated by Calculator. buildCounterSum turns an earlier and a later reading
 * into a per-field difference, and zeroUnsetValues swaps the marker for 0 when plain numbers are
 * needed. Changes to clearing state and new copies or differences refresh recordTimestamp, which
 * updateTimestamp passes on to an attached TCounterRow.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.common.calculator.Calculator;
import components.common.mapper.StoreMapper;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CounterTypes;
import components.core.device.list.TCounterList;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(propOrder = {
          "counterId",
          "deviceId",
          "counterType",
          "lifeCount",
          "total",
          "totalColor",
          "totalColorLevel1",
          "totalColorLevel2",
          "totalColorLevel3",
          "totalColorLevel0",
          "totalMono",
          "printerTotal",
          "printerColor",
          "printerColorLevel1",
          "printerColorLevel2",
          "printerColorLevel3",
          "printerColorLevel0",
          "printerMono",
          "copierTotal",
          "copierColor",
          "copierColorLevel1",
          "copierColorLevel2",
          "copierColorLevel3",
          "copierColorLevel0",
          "copierMono",
          "faxMono",
          "faxColor",
          "faxColorLevel1",
          "faxColorLevel2",
          "faxColorLevel3",
          "faxColorLevel0",
          "faxTotal",
          "scannerTotal",
          "scannerCopier",
          "scannerFax",
          "scannerOther",
          "duplex",
          "stapples",
          "pagesTotalA4",
          "pagesColorA4",
          "pagesColorA4Level1",
          "pagesColorA4Level2",
          "pagesColorA4Level3",
          "pagesColorA4Level0",
          "pagesMonoA4",
          "pagesTotalA3",
          "pagesColorA3",
          "pagesColorA3Level1",
          "pagesColorA3Level2",
          "pagesColorA3Level3",
          "pagesColorA3Level0",
          "pagesMonoA3",
          "pagesTotalA5",
          "pagesColorA5",
          "pagesColorA5Level1",
          "pagesColorA5Level2",
          "pagesColorA5Level3",
          "pagesColorA5Level0",
          "pagesMonoA5",
          "pagesTotalOther",
          "pagesColorOther",
          "pagesColorOtherLevel1",
          "pagesColorOtherLevel2",
          "pagesColorOtherLevel3",
          "pagesColorOtherLevel0",
          "pagesMonoOther",
          "counterDate",
          "counterCheckDate",
          "cleared",
          "clearingId",
          "recordTimestamp",
          "counterMonth",
          "counterYear",
          "counterDay",
          "counterHour",
          "tCounters",
          "tCounter",
          "originId"})
@XmlRootElement
@StoreMapper.Entity
public class PrintCounter implements Serializable {
    // Fixed serialization version: objects written with Java serialization can be read back only
    // while this value and the field layout stay compatible.
    private static final long serialVersionUID = 1L;

    // JAXB needs a no-argument constructor to create instances; on this path every long counter
    // keeps its -99999 unset marker, the ints keep 0 and all dates and links stay null.
    public PrintCounter() {
    }

    // Calls clear on the TCounter list and drops both link references before handing over to
    // Object.finalize. It runs only if and when the garbage collector finalizes this object, so
    // other code cannot count on it having run at any given point.
    @Override
    protected void finalize() throws Throwable {
        // The null check is needed because no method of this class creates tCounters; calling
        // clear on a null reference would throw inside finalization.
        if(tCounters!=null)
            tCounters.clear();
        tCounters=null;
        tCounter=null;
        super.finalize();
    }

    // Copy constructor. It first hands counter and this to BeanUtils.copyObject, then turns the
    // result into a new record of the given counterType. IllegalAccessException and
    // NoSuchFieldException from that reflective copy are not caught here and reach the caller
    // unchanged.
    public PrintCounter(PrintCounter counter, int counterType) throws IllegalAccessException, NoSuchFieldException {
        BeanUtils.copyObject(counter, this, true);

        // The identity and clearing fields brought in by the copy are reset afterwards: counterId
        // 0, clearingId 0 and cleared null, so isCleared() returns false for the new object
        // whatever the source held.
        this.counterId = 0;
        this.counterType = counterType;
        this.cleared = null;
        this.clearingId = 0;

        // Both stamps are set after the copy, so they replace any dates the copy brought in with
        // the current time; if tCounter is non-null at this point, updateTimestamp refreshes that
        // row as well.
        this.updateCounterDate();
        this.updateTimestamp();

    }

    // Record id. This class gives 0 to a copied counter, and copyTCounters passes the current
    // value to the new TCounterRow.
    public int counterId = 0;

    public int originId = 0;
    
    // Device the readings belong to. Only updateDeviceId sets it in this class; add,
    // buildCounterSum and the merge methods leave it alone.
    public String deviceId;

    // Numeric counter kind. counterDesc looks it up in CounterTypes, and the copy constructor sets
    // it from its argument.
    public int counterType = 0;
    
    // The @JsonProperty annotation makes Jackson write the enum name returned here as an extra
    // "counterDesc" JSON property. It is worked out from counterType on every call, so it cannot
    // drift out of step with that field.
    @JsonProperty
    public String counterDesc(){
        return CounterTypes.get(counterType).name();
    }

    // -99999 is the unset marker for every long counter in this class. Each arithmetic method
    // tests for it explicitly, so a reading that really equals -99999 is treated as missing, while
    // 0 is a real value and is kept distinct from unset.
    public long lifeCount = -99999;

    // Grand total. calculateTotals and calculateOIDTotal overwrite it with totalColor plus
    // totalMono, counting only the parts that are set.
    public long total = -99999;

    // calculateTotals sets this from defs.totalCalculationColor when at least one of printerColor,
    // copierColor or faxColor is set; otherwise the field keeps the value it already held.
    public long totalColor = -99999;

    // calculateTotals recomputes each of the four colour-level totals as the sum of the matching
    // printer, copier and fax level fields. Each level is handled on its own.
    public long totalColorLevel1 = -99999;

    public long totalColorLevel2 = -99999;

    public long totalColorLevel3 = -99999;

    public long totalColorLevel0 = -99999;

    // Mono counterpart of totalColor, derived from defs.totalCalculationMono by calculateTotals
    // under the same rule.
    public long totalMono = -99999;

    // calculateTotals always overwrites this with printerColor plus printerMono, counting only the
    // set parts, so a value stored here beforehand does not survive that call.
    public long printerTotal = -99999;

    public long printerColor = -99999;

    public long printerColorLevel1 = -99999;

    public long printerColorLevel2 = -99999;

    public long printerColorLevel3 = -99999;

    public long printerColorLevel0 = -99999;

    public long printerMono = -99999;

    // Follows the same rule as printerTotal: calculateTotals replaces it with copierColor plus
    // copierMono.
    public long copierTotal = -99999;

    public long copierColor = -99999;

    public long copierColorLevel1 = -99999;

    public long copierColorLevel2 = -99999;

    public long copierColorLevel3 = -99999;

    public long copierColorLevel0 = -99999;

    public long copierMono = -99999;

    // faxMono and faxColor feed both faxTotal and the mono and colour Calculator variables in
    // calculateTotals.
    public long faxMono = -99999;

    public long faxColor = -99999;

    public long faxColorLevel1 = -99999;

    public long faxColorLevel2 = -99999;

    public long faxColorLevel3 = -99999;

    public long faxColorLevel0 = -99999;

    // calculateTotals rebuilds faxTotal from faxColor and faxMono.
    public long faxTotal = -99999;

    // calculateTotals rebuilds this from scannerCopier, scannerFax and scannerOther; it ends up
    // unset only when all three of those are unset.
    public long scannerTotal = -99999;

    public long scannerCopier = -99999;

    public long scannerFax = -99999;

    public long scannerOther = -99999;

    // duplex and stapples take part in merging, adding, averaging, differencing, zeroing and
    // equality, but no total includes them.
    public long duplex = -99999;

    public long stapples = -99999;

    // Page totals follow a different rule from the device totals: calculateTotals fills
    // pagesTotalA4 only while it is still unset, so a value already present here is kept.
    public long pagesTotalA4 = -99999;

    public long pagesColorA4 = -99999;
    
    public long pagesColorA4Level1 = -99999;
    
    public long pagesColorA4Level2 = -99999;
    
    public long pagesColorA4Level3 = -99999;
    
    public long pagesColorA4Level0 = -99999;
    
    public long pagesMonoA4 = -99999;
    
    public long pagesTotalA3 = -99999; 
    
    public long pagesColorA3 = -99999;
    
    public long pagesColorA3Level1 = -99999;
    
    public long pagesColorA3Level2 = -99999;
    
    public long pagesColorA3Level3 = -99999;
    
    public long pagesColorA3Level0 = -99999;

    public long pagesMonoA3 = -99999; 

    public long pagesTotalA5 = -99999; 

    public long pagesColorA5 = -99999;
    
    public long pagesColorA5Level1 = -99999;
    
    public long pagesColorA5Level2 = -99999;
    
    public long pagesColorA5Level3 = -99999;
    
    public long pagesColorA5Level0 = -99999;

    public long pagesMonoA5 = -99999; 

    // The Other page-size group follows the same rules as A4, A3 and A5 in every method except
    // checkEqual, which leaves this group out of its comparison.
    public long pagesTotalOther = -99999; 

    public long pagesColorOther = -99999;
    
    public long pagesColorOtherLevel1 = -99999;
    
    public long pagesColorOtherLevel2 = -99999;
    
    public long pagesColorOtherLevel3 = -99999;
    
    public long pagesColorOtherLevel0 = -99999;

    public long pagesMonoOther = -99999;

    // Time of the reading. updateCounterDate sets it to now, and buildCounterSum takes it from the
    // earlier source. TimestampAdapter converts it for XML.
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp counterDate;

    // Time of the last check, set to now by updateCheckDate and also converted for XML by
    // TimestampAdapter.
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp counterCheckDate;

    // Time the counter was cleared. setCleared sets it to now for a non-zero id and to null for 0.
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp cleared;

    // Clearing reference. isCleared returns true for any value above 0.
    public int clearingId;

    // Last-change stamp. updateTimestamp sets it to now, and updateMaxTimestamp only ever moves it
    // to a later time.
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    // The calendar parts (month, year, day and hour) are plain ints that default to 0. No method
    // in this class derives them from counterDate, so they hold only what they are given.
    public int counterMonth;

    public int counterYear;

    public int counterDay;

    public int counterHour;

    // @JsonIgnore keeps the linked TCounter list and row out of JSON, but both are still listed in
    // the JAXB propOrder and so still appear in XML output.
    @JsonIgnore
    public TCounterList tCounters;

    // updateTimestamp keeps this row's stamp in step with the counter's own, and copyTCounters
    // replaces it.
    @JsonIgnore
    public TCounterRow tCounter;

    // Only sets the field; unlike setCleared, it does not refresh recordTimestamp.
    public void updateDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    // Stamps the record with the current time and, when a TCounterRow is attached, has that row
    // refresh its own stamp too. The copy constructor, buildCounterSum and setCleared all call it.
    public void updateTimestamp() {
        // new Date().getTime() is the current time in milliseconds, so the stamp has millisecond
        // resolution.
        this.recordTimestamp = new Timestamp(new Date().getTime());
        // tCounter is null on a newly built object, and only copyTCounters sets it in this class;
        // without this check a counter with no row would throw.
        if (this.tCounter != null) {
            this.tCounter.updateTimestamp();
        }
    }

    // Moves recordTimestamp forward to timeStamp when that time is later and leaves it alone
    // otherwise, so feeding in several stamps in any order ends on the latest one. For example, a
    // stored 10:00 given 09:00 stays 10:00, and given 11:00 becomes 11:00. recordTimestamp must
    // already be set, and the argument must be non-null, or the call throws NullPointerException.
    // Unlike updateTimestamp, it does not touch tCounter.
    public void updateMaxTimestamp(Timestamp timeStamp) {
        // before is strict, so an equal stamp leaves the field as it is.
        if(this.recordTimestamp.before(timeStamp))
            this.recordTimestamp=timeStamp;
    }    
    
    // Uses the current system time; the copy constructor calls it so that a copied counter is
    // dated at the moment it was created.
    public void updateCounterDate() {
        this.counterDate = new Timestamp(new Date().getTime());
    }

    // Only the check date changes; counterDate and recordTimestamp keep their values.
    public void updateCheckDate() {
        this.counterCheckDate = new Timestamp(new Date().getTime());
    }

    // Fills gaps in this counter from src. A field is copied only where this object's value is
    // unset and src has a value, so values already present are never overwritten, even when src
    // differs. Returns true if at least one field was filled, which tells the caller whether
    // anything changed. src must not be null. Dates, ids, clearing state and links are not
    // touched.
    public boolean updateUnsetValues(PrintCounter src) {

        // Stays false unless some field below is filled. For example, this.total -99999 with
        // src.total 500 sets total to 500 and makes the result true, while this.total 400 with
        // src.total 500 keeps 400.
        boolean retVal = false;

        if (this.lifeCount == -99999 && src.lifeCount != -99999) {
            this.lifeCount = src.lifeCount;
            retVal = true;
        }

        //General

        if (this.total == -99999 && src.total != -99999) {
            this.total = src.total;
            retVal = true;
        }

        // The colour total and its four levels are filled field by field, so a source that has
        // only level values fills only the levels and leaves totalColor unset.
        if (this.totalColor == -99999 && src.totalColor != -99999) {
            this.totalColor = src.totalColor;
            retVal = true;
        }

        // Levels 1 to 3 and 0 are separate fields; nothing here checks that they add up to
        // totalColor.
        if (this.totalColorLevel1 == -99999 && src.totalColorLevel1 != -99999) {
            this.totalColorLevel1 = src.totalColorLevel1;
            retVal = true;
        }

        if (this.totalColorLevel2 == -99999 && src.totalColorLevel2 != -99999) {
            this.totalColorLevel2 = src.totalColorLevel2;
            retVal = true;
        }

        if (this.totalColorLevel3 == -99999 && src.totalColorLevel3 != -99999) {
            this.totalColorLevel3 = src.totalColorLevel3;
            retVal = true;
        }

        if (this.totalColorLevel0 == -99999 && src.totalColorLevel0 != -99999) {
            this.totalColorLevel0 = src.totalColorLevel0;
            retVal = true;
        }

        if (this.totalMono == -99999 && src.totalMono != -99999) {
            this.totalMono = src.totalMono;
            retVal = true;
        }

        //Printer

        if (this.printerTotal == -99999 && src.printerTotal != -99999) {
            this.printerTotal = src.printerTotal;
            retVal = true;
        }

        // Derived totals such as printerTotal are filled like raw fields here and are not
        // recomputed; calculateTotals rebuilds them from their parts.
        if (this.printerColor == -99999 && src.printerColor != -99999) {
            this.printerColor = src.printerColor;
            retVal = true;
        }

        if (this.printerColorLevel1 == -99999 && src.printerColorLevel1 != -99999) {
            this.printerColorLevel1 = src.printerColorLevel1;
            retVal = true;
        }

        if (this.printerColorLevel2 == -99999 && src.printerColorLevel2 != -99999) {
            this.printerColorLevel2 = src.printerColorLevel2;
            retVal = true;
        }

        if (this.printerColorLevel3 == -99999 && src.printerColorLevel3 != -99999) {
            this.printerColorLevel3 = src.printerColorLevel3;
            retVal = true;
        }

        if (this.printerColorLevel0 == -99999 && src.printerColorLevel0 != -99999) {
            this.printerColorLevel0 = src.printerColorLevel0;
            retVal = true;
        }

        // printerMono is filled on its own; filling it does not change printerTotal.
        if (this.printerMono == -99999 && src.printerMono != -99999) {
            this.printerMono = src.printerMono;
            retVal = true;
        }

        //Copier

        if (this.copierTotal == -99999 && src.copierTotal != -99999) {
            this.copierTotal = src.copierTotal;
            retVal = true;
        }

        if (this.copierColor == -99999 && src.copierColor != -99999) {
            this.copierColor = src.copierColor;
            retVal = true;
        }

        if (this.copierColorLevel1 == -99999 && src.copierColorLevel1 != -99999) {
            this.copierColorLevel1 = src.copierColorLevel1;
            retVal = true;
        }

        if (this.copierColorLevel2 == -99999 && src.copierColorLevel2 != -99999) {
            this.copierColorLevel2 = src.copierColorLevel2;
            retVal = true;
        }

        if (this.copierColorLevel3 == -99999 && src.copierColorLevel3 != -99999) {
            this.copierColorLevel3 = src.copierColorLevel3;
            retVal = true;
        }

        if (this.copierColorLevel0 == -99999 && src.copierColorLevel0 != -99999) {
            this.copierColorLevel0 = src.copierColorLevel0;
            retVal = true;
        }

        if (this.copierMono == -99999 && src.copierMono != -99999) {
            this.copierMono = src.copierMono;
            retVal = true;
        }

        //FAX

        if (this.faxTotal == -99999 && src.faxTotal != -99999) {
            this.faxTotal = src.faxTotal;
            retVal = true;
        }

        // Here faxTotal is checked before faxColor, unlike the declaration order. The order has no
        // effect, because each field is handled independently.
        if (this.faxColor == -99999 && src.faxColor != -99999) {
            this.faxColor = src.faxColor;
            retVal = true;
        }

        if (this.faxColorLevel1 == -99999 && src.faxColorLevel1 != -99999) {
            this.faxColorLevel1 = src.faxColorLevel1;
            retVal = true;
        }

        if (this.faxColorLevel2 == -99999 && src.faxColorLevel2 != -99999) {
            this.faxColorLevel2 = src.faxColorLevel2;
            retVal = true;
        }

        if (this.faxColorLevel3 == -99999 && src.faxColorLevel3 != -99999) {
            this.faxColorLevel3 = src.faxColorLevel3;
            retVal = true;
        }

        if (this.faxColorLevel0 == -99999 && src.faxColorLevel0 != -99999) {
            this.faxColorLevel0 = src.faxColorLevel0;
            retVal = true;
        }

        if (this.faxMono == -99999 && src.faxMono != -99999) {
            this.faxMono = src.faxMono;
            retVal = true;
        }

        //SCANNER

        if (this.scannerTotal == -99999 && src.scannerTotal != -99999) {
            this.scannerTotal = src.scannerTotal;
            retVal = true;
        }

        // The scanner parts are filled independently of scannerTotal, so that total may disagree
        // with their sum until calculateTotals runs.
        if (this.scannerCopier == -99999 && src.scannerCopier != -99999) {
            this.scannerCopier = src.scannerCopier;
            retVal = true;
        }

        if (this.scannerFax == -99999 && src.scannerFax != -99999) {
            this.scannerFax = src.scannerFax;
            retVal = true;
        }

        if (this.scannerOther == -99999 && src.scannerOther != -99999) {
            this.scannerOther = src.scannerOther;
            retVal = true;
        }

        //OTHER

        if (this.duplex == -99999 && src.duplex != -99999) {
            this.duplex = src.duplex;
            retVal = true;
        }

        if (this.stapples == -99999 && src.stapples != -99999) {
            this.stapples = src.stapples;
            retVal = true;
        }

        //PAGES
            //A4

        if (this.pagesTotalA4 == -99999 && src.pagesTotalA4 != -99999) {
            this.pagesTotalA4 = src.pagesTotalA4;
            retVal = true;
        }

        // Page counters for each size follow the same fill-only-if-unset rule, one field at a
        // time.
        if (this.pagesColorA4 == -99999 && src.pagesColorA4 != -99999) {
            this.pagesColorA4 = src.pagesColorA4;
            retVal = true;
        }

        if (this.pagesColorA4Level1 == -99999 && src.pagesColorA4Level1 != -99999) {
            this.pagesColorA4Level1 = src.pagesColorA4Level1;
            retVal = true;
        }

        if (this.pagesColorA4Level2 == -99999 && src.pagesColorA4Level2 != -99999) {
            this.pagesColorA4Level2 = src.pagesColorA4Level2;
            retVal = true;
        }

        if (this.pagesColorA4Level3 == -99999 && src.pagesColorA4Level3 != -99999) {
            this.pagesColorA4Level3 = src.pagesColorA4Level3;
            retVal = true;
        }

        if (this.pagesColorA4Level0 == -99999 && src.pagesColorA4Level0 != -99999) {
            this.pagesColorA4Level0 = src.pagesColorA4Level0;
            retVal = true;
        }

        if (this.pagesMonoA4 == -99999 && src.pagesMonoA4 != -99999) {
            this.pagesMonoA4 = src.pagesMonoA4;
            retVal = true;
        }

            //A3
            
        if (this.pagesTotalA3 == -99999 && src.pagesTotalA3 != -99999) {
            this.pagesTotalA3 = src.pagesTotalA3;
            retVal = true;
        }

        if (this.pagesColorA3 == -99999 && src.pagesColorA3 != -99999) {
            this.pagesColorA3 = src.pagesColorA3;
            retVal = true;
        }

        if (this.pagesColorA3Level1 == -99999 && src.pagesColorA3Level1 != -99999) {
            this.pagesColorA3Level1 = src.pagesColorA3Level1;
            retVal = true;
        }

        if (this.pagesColorA3Level2 == -99999 && src.pagesColorA3Level2 != -99999) {
            this.pagesColorA3Level2 = src.pagesColorA3Level2;
            retVal = true;
        }

        if (this.pagesColorA3Level3 == -99999 && src.pagesColorA3Level3 != -99999) {
            this.pagesColorA3Level3 = src.pagesColorA3Level3;
            retVal = true;
        }

        if (this.pagesColorA3Level0 == -99999 && src.pagesColorA3Level0 != -99999) {
            this.pagesColorA3Level0 = src.pagesColorA3Level0;
            retVal = true;
        }

        if (this.pagesMonoA3 == -99999 && src.pagesMonoA3 != -99999) {
            this.pagesMonoA3 = src.pagesMonoA3;
            retVal = true;
        }
            
            //A5
            
        if (this.pagesTotalA5 == -99999 && src.pagesTotalA5 != -99999) {
            this.pagesTotalA5 = src.pagesTotalA5;
            retVal = true;
        }

        if (this.pagesColorA5 == -99999 && src.pagesColorA5 != -99999) {
            this.pagesColorA5 = src.pagesColorA5;
            retVal = true;
        }

        if (this.pagesColorA5Level1 == -99999 && src.pagesColorA5Level1 != -99999) {
            this.pagesColorA5Level1 = src.pagesColorA5Level1;
            retVal = true;
        }

        if (this.pagesColorA5Level2 == -99999 && src.pagesColorA5Level2 != -99999) {
            this.pagesColorA5Level2 = src.pagesColorA5Level2;
            retVal = true;
        }

        if (this.pagesColorA5Level3 == -99999 && src.pagesColorA5Level3 != -99999) {
            this.pagesColorA5Level3 = src.pagesColorA5Level3;
            retVal = true;
        }

        if (this.pagesColorA5Level0 == -99999 && src.pagesColorA5Level0 != -99999) {
            this.pagesColorA5Level0 = src.pagesColorA5Level0;
            retVal = true;
        }

        if (this.pagesMonoA5 == -99999 && src.pagesMonoA5 != -99999) {
            this.pagesMonoA5 = src.pagesMonoA5;
            retVal = true;
        }
            
            //Other
            
        if (this.pagesTotalOther == -99999 && src.pagesTotalOther != -99999) {
            // The Other size group is filled the same way, which completes the pass over every
            // long counter field.
            this.pagesTotalOther = src.pagesTotalOther;
            retVal = true;
        }

        if (this.pagesColorOther == -99999 && src.pagesColorOther != -99999) {
            this.pagesColorOther = src.pagesColorOther;
            retVal = true;
        }

        if (this.pagesColorOtherLevel1 == -99999 && src.pagesColorOtherLevel1 != -99999) {
            this.pagesColorOtherLevel1 = src.pagesColorOtherLevel1;
            retVal = true;
        }

        if (this.pagesColorOtherLevel2 == -99999 && src.pagesColorOtherLevel2 != -99999) {
            this.pagesColorOtherLevel2 = src.pagesColorOtherLevel2;
            retVal = true;
        }

        if (this.pagesColorOtherLevel3 == -99999 && src.pagesColorOtherLevel3 != -99999) {
            this.pagesColorOtherLevel3 = src.pagesColorOtherLevel3;
            retVal = true;
        }

        if (this.pagesColorOtherLevel0 == -99999 && src.pagesColorOtherLevel0 != -99999) {
            this.pagesColorOtherLevel0 = src.pagesColorOtherLevel0;
            retVal = true;
        }

        if (this.pagesMonoOther == -99999 && src.pagesMonoOther != -99999) {
            this.pagesMonoOther = src.pagesMonoOther;
            retVal = true;
        }

        // Reached only after every field has been checked; there is no early return, so all gaps
        // are filled in a single pass.
        return retVal;
    }

    // Replaces the -99999 marker with 0 in every long counter. After this, no field counts as
    // unset for any other method: add sums every field, applyAvarageFaktor divides every field and
    // calculateTotals counts every part. Fields that already hold a value, including other
    // negative numbers, are left as they are. Dates, ids, clearing state and links are not
    // touched.
    public void zeroUnsetValues() {

        // Example: lifeCount -99999 becomes 0, and lifeCount 12 stays 12.
        if (this.lifeCount == -99999) {
            this.lifeCount = 0;
        }

        //General

        if (this.total == -99999) {
            this.total = 0;
        }

        if (this.totalColor == -99999) {
            this.totalColor = 0;
        }

        if (this.totalColorLevel1 == -99999) {
            this.totalColorLevel1 = 0;
        }

        if (this.totalColorLevel2 == -99999) {
            this.totalColorLevel2 = 0;
        }

        if (this.totalColorLevel3 == -99999) {
            this.totalColorLevel3 = 0;
        }

        if (this.totalColorLevel0 == -99999) {
            this.totalColorLevel0 = 0;
        }

        if (this.totalMono == -99999) {
            this.totalMono = 0;
        }

        //Printer

        if (this.printerTotal == -99999) {
            this.printerTotal = 0;
        }

        // Sub-totals such as printerTotal are zeroed like any other field rather than recomputed
        // from printerColor and printerMono.
        if (this.printerColor == -99999) {
            this.printerColor = 0;
        }

        // Level fields are zeroed as well, so hasColorLevelCounters returns true afterwards even
        // when no level value was ever set, because 0 is not the marker.
        if (this.printerColorLevel1 == -99999) {
            this.printerColorLevel1 = 0;
        }

        if (this.printerColorLevel2 == -99999) {
            this.printerColorLevel2 = 0;
        }

        if (this.printerColorLevel3 == -99999) {
            this.printerColorLevel3 = 0;
        }

        if (this.printerColorLevel0 == -99999) {
            this.printerColorLevel0 = 0;
        }

        if (this.printerMono == -99999) {
            this.printerMono = 0;
        }

        //Copier

        if (this.copierTotal == -99999) {
            this.copierTotal = 0;
        }

        if (this.copierColor == -99999) {
            this.copierColor = 0;
        }

        if (this.copierColorLevel1 == -99999) {
            this.copierColorLevel1 = 0;
        }

        if (this.copierColorLevel2 == -99999) {
            this.copierColorLevel2 = 0;
        }

        if (this.copierColorLevel3 == -99999) {
            this.copierColorLevel3 = 0;
        }

        if (this.copierColorLevel0 == -99999) {
            this.copierColorLevel0 = 0;
        }

        if (this.copierMono == -99999) {
            this.copierMono = 0;
        }

        //FAX

        if (this.faxTotal == -99999) {
            this.faxTotal = 0;
        }

        if (this.faxColor == -99999) {
            this.faxColor = 0;
        }

        if (this.faxColorLevel1 == -99999) {
            this.faxColorLevel1 = 0;
        }

        if (this.faxColorLevel2 == -99999) {
            this.faxColorLevel2 = 0;
        }

        if (this.faxColorLevel3 == -99999) {
            this.faxColorLevel3 = 0;
        }

        if (this.faxColorLevel0 == -99999) {
            this.faxColorLevel0 = 0;
        }

        if (this.faxMono == -99999) {
            this.faxMono = 0;
        }

        //SCANNER

        if (this.scannerTotal == -99999) {
            // scannerTotal becomes 0 here too; calculateTotals rebuilds it from the scanner parts
            // regardless of its current value.
            this.scannerTotal = 0;
        }

        if (this.scannerCopier == -99999) {
            this.scannerCopier = 0;
        }

        if (this.scannerFax == -99999) {
            this.scannerFax = 0;
        }

        if (this.scannerOther == -99999) {
            this.scannerOther = 0;
        }

        //OTHER

        if (this.duplex == -99999) {
            this.duplex = 0;
        }

        if (this.stapples == -99999) {
            this.stapples = 0;
        }

        //PAGES
            //A4

        if (this.pagesTotalA4 == -99999) {
            // A zeroed pagesTotalA4 no longer counts as unset, so a later calculateTotals keeps
            // the 0 instead of adding up pagesColorA4 and pagesMonoA4.
            this.pagesTotalA4 = 0;
        }

        if (this.pagesColorA4 == -99999) {
            this.pagesColorA4 = 0;
        }

        if (this.pagesColorA4Level1 == -99999) {
            this.pagesColorA4Level1 = 0;
        }

        if (this.pagesColorA4Level2 == -99999) {
            this.pagesColorA4Level2 = 0;
        }

        if (this.pagesColorA4Level3 == -99999) {
            this.pagesColorA4Level3 = 0;
        }

        if (this.pagesColorA4Level0 == -99999) {
            this.pagesColorA4Level0 = 0;
        }

        if (this.pagesMonoA4 == -99999) {
            this.pagesMonoA4 = 0;
        }

            //A3
            
        if (this.pagesTotalA3 == -99999) {
            this.pagesTotalA3 = 0;
        }

        if (this.pagesColorA3 == -99999) {
            this.pagesColorA3 = 0;
        }

        if (this.pagesColorA3Level1 == -99999) {
            this.pagesColorA3Level1 = 0;
        }

        if (this.pagesColorA3Level2 == -99999) {
            this.pagesColorA3Level2 = 0;
        }

        if (this.pagesColorA3Level3 == -99999) {
            this.pagesColorA3Level3 = 0;
        }

        if (this.pagesColorA3Level0 == -99999) {
            this.pagesColorA3Level0 = 0;
        }

        if (this.pagesMonoA3 == -99999) {
            this.pagesMonoA3 = 0;
        }

            //A5

        if (this.pagesTotalA5 == -99999) {
            this.pagesTotalA5 = 0;
        }

        if (this.pagesColorA5 == -99999) {
            this.pagesColorA5 = 0;
        }

        if (this.pagesColorA5Level1 == -99999) {
            this.pagesColorA5Level1 = 0;
        }

        if (this.pagesColorA5Level2 == -99999) {
            this.pagesColorA5Level2 = 0;
        }

        if (this.pagesColorA5Level3 == -99999) {
            this.pagesColorA5Level3 = 0;
        }

        if (this.pagesColorA5Level0 == -99999) {
            this.pagesColorA5Level0 = 0;
        }

        if (this.pagesMonoA5 == -99999) {
            this.pagesMonoA5 = 0;
        }

            //Other

        if (this.pagesTotalOther == -99999) {
            this.pagesTotalOther = 0;
        }

        if (this.pagesColorOther == -99999) {
            this.pagesColorOther = 0;
        }

        if (this.pagesColorOtherLevel1 == -99999) {
            this.pagesColorOtherLevel1 = 0;
        }

        if (this.pagesColorOtherLevel2 == -99999) {
            this.pagesColorOtherLevel2 = 0;
        }

        if (this.pagesColorOtherLevel3 == -99999) {
            this.pagesColorOtherLevel3 = 0;
        }

        if (this.pagesColorOtherLevel0 == -99999) {
            this.pagesColorOtherLevel0 = 0;
        }

        if (this.pagesMonoOther == -99999) {
            this.pagesMonoOther = 0;
        }

    }

    // Divides each set counter by divide and leaves unset ones at -99999, so a sum built with add
    // over n counters, divided by n, gives a per-counter mean. Java long division truncates toward
    // zero: total 1000 with divide 3 becomes 333, and -7 with divide 2 becomes -3. Dates, ids,
    // clearing state and links are unchanged.
    public void applyAvarageFaktor(int divide) {
        // A zero divisor returns at once and leaves every field as it was, instead of throwing
        // ArithmeticException from the long division.
        if (divide == 0) {
            return;
        }

        // The marker check keeps an unset field from being turned into a meaningless number, such
        // as -33333 for divide 3, which would then no longer count as unset.
        if (this.lifeCount != -99999) {
            this.lifeCount /= divide;
        }

        //General

        if (this.total != -99999) {
            this.total /= divide;
        }

        if (this.totalColor != -99999) {
            this.totalColor /= divide;
        }

        if (this.totalColorLevel1 != -99999) {
            this.totalColorLevel1 /= divide;
        }

        if (this.totalColorLevel2 != -99999) {
            this.totalColorLevel2 /= divide;
        }

        if (this.totalColorLevel3 != -99999) {
            this.totalColorLevel3 /= divide;
        }

        if (this.totalColorLevel0 != -99999) {
            this.totalColorLevel0 /= divide;
        }

        if (this.totalMono != -99999) {
            this.totalMono /= divide;
        }

        //Printer

        if (this.printerTotal != -99999) {
            // Sub-totals are divided separately from their parts, so after truncation they can
            // stop matching. For example, printerColor 5, printerMono 5 and printerTotal 10 with
            // divide 3 give 1, 1 and 3.
            this.printerTotal /= divide;
        }

        if (this.printerColor != -99999) {
            this.printerColor /= divide;
        }

        if (this.printerColorLevel1 != -99999) {
            this.printerColorLevel1 /= divide;
        }

        if (this.printerColorLevel2 != -99999) {
            this.printerColorLevel2 /= divide;
        }

        if (this.printerColorLevel3 != -99999) {
            this.printerColorLevel3 /= divide;
        }

        if (this.printerColorLevel0 != -99999) {
            this.printerColorLevel0 /= divide;
        }

        if (this.printerMono != -99999) {
            this.printerMono /= divide;
        }

        //Copier

        if (this.copierTotal != -99999) {
            this.copierTotal /= divide;
        }

        if (this.copierColor != -99999) {
            this.copierColor /= divide;
        }

        if (this.copierColorLevel1 != -99999) {
            this.copierColorLevel1 /= divide;
        }

        if (this.copierColorLevel2 != -99999) {
            this.copierColorLevel2 /= divide;
        }

        if (this.copierColorLevel3 != -99999) {
            this.copierColorLevel3 /= divide;
        }

        if (this.copierColorLevel0 != -99999) {
            this.copierColorLevel0 /= divide;
        }

        if (this.copierMono != -99999) {
            this.copierMono /= divide;
        }

        //FAX

        if (this.faxTotal != -99999) {
            this.faxTotal /= divide;
        }

        if (this.faxColor != -99999) {
            this.faxColor /= divide;
        }

        if (this.faxColorLevel1 != -99999) {
            this.faxColorLevel1 /= divide;
        }

        if (this.faxColorLevel2 != -99999) {
            this.faxColorLevel2 /= divide;
        }

        if (this.faxColorLevel3 != -99999) {
            this.faxColorLevel3 /= divide;
        }

        if (this.faxColorLevel0 != -99999) {
            this.faxColorLevel0 /= divide;
        }

        if (this.faxMono != -99999) {
            this.faxMono /= divide;
        }

        //SCANNER

        if (this.scannerTotal != -99999) {
            this.scannerTotal /= divide;
        }

        if (this.scannerCopier != -99999) {
            this.scannerCopier /= divide;
        }

        if (this.scannerFax != -99999) {
            this.scannerFax /= divide;
        }

        if (this.scannerOther != -99999) {
            this.scannerOther /= divide;
        }

        //OTHER

        if (this.duplex != -99999) {
            // duplex and stapples are divided like the other counts.
            this.duplex /= divide;
        }

        if (this.stapples != -99999) {
            this.stapples /= divide;
        }

        //PAGES
            //A4

        if (this.pagesTotalA4 != -99999) {
            // Page counters get the same per-field division, so page-size totals can also drift
            // from their colour and mono parts by truncation.
            this.pagesTotalA4 /= divide;
        }

        if (this.pagesColorA4 != -99999) {
            this.pagesColorA4 /= divide;
        }

        if (this.pagesColorA4Level1 != -99999) {
            this.pagesColorA4Level1 /= divide;
        }

        if (this.pagesColorA4Level2 != -99999) {
            this.pagesColorA4Level2 /= divide;
        }

        if (this.pagesColorA4Level3 != -99999) {
            this.pagesColorA4Level3 /= divide;
        }

        if (this.pagesColorA4Level0 != -99999) {
            this.pagesColorA4Level0 /= divide;
        }

        if (this.pagesMonoA4 != -99999) {
            this.pagesMonoA4 /= divide;
        }

            //A3
            
        if (this.pagesTotalA3 != -99999) {
            this.pagesTotalA3 /= divide;
        }

        if (this.pagesColorA3 != -99999) {
            this.pagesColorA3 /= divide;
        }

        if (this.pagesColorA3Level1 != -99999) {
            this.pagesColorA3Level1 /= divide;
        }

        if (this.pagesColorA3Level2 != -99999) {
            this.pagesColorA3Level2 /= divide;
        }

        if (this.pagesColorA3Level3 != -99999) {
            this.pagesColorA3Level3 /= divide;
        }

        if (this.pagesColorA3Level0 != -99999) {
            this.pagesColorA3Level0 /= divide;
        }

        if (this.pagesMonoA3 != -99999) {
            this.pagesMonoA3 /= divide;
        }

            //A5

        if (this.pagesTotalA5 != -99999) {
            this.pagesTotalA5 /= divide;
        }

        if (this.pagesColorA5 != -99999) {
            this.pagesColorA5 /= divide;
        }

        if (this.pagesColorA5Level1 != -99999) {
            this.pagesColorA5Level1 /= divide;
        }

        if (this.pagesColorA5Level2 != -99999) {
            this.pagesColorA5Level2 /= divide;
        }

        if (this.pagesColorA5Level3 != -99999) {
            this.pagesColorA5Level3 /= divide;
        }

        if (this.pagesColorA5Level0 != -99999) {
            this.pagesColorA5Level0 /= divide;
        }

        if (this.pagesMonoA5 != -99999) {
            this.pagesMonoA5 /= divide;
        }

            //Other

        if (this.pagesTotalOther != -99999) {
            this.pagesTotalOther /= divide;
        }

        if (this.pagesColorOther != -99999) {
            this.pagesColorOther /= divide;
        }

        if (this.pagesColorOtherLevel1 != -99999) {
            this.pagesColorOtherLevel1 /= divide;
        }

        if (this.pagesColorOtherLevel2 != -99999) {
            this.pagesColorOtherLevel2 /= divide;
        }

        if (this.pagesColorOtherLevel3 != -99999) {
            this.pagesColorOtherLevel3 /= divide;
        }

        if (this.pagesColorOtherLevel0 != -99999) {
            this.pagesColorOtherLevel0 /= divide;
        }

        if (this.pagesMonoOther != -99999) {
            this.pagesMonoOther /= divide;
        }
    }

    // Adds src into this counter field by field. Set plus set is summed, unset plus set takes the
    // src value, set plus unset keeps this object's value, and unset plus unset stays unset.
    // Dates, ids, clearing state and links are not changed, and src must not be null.
    public void add(PrintCounter src) {

        // Example: lifeCount 100 with src 50 gives 150, lifeCount -99999 with src 50 gives 50, and
        // lifeCount 100 with src -99999 stays 100.
        if (this.lifeCount != -99999 && src.lifeCount != -99999) {
            this.lifeCount += src.lifeCount;
        } else if (src.lifeCount != -99999) {
            this.lifeCount = src.lifeCount;
        }

        // Totals are summed directly like raw fields and are not rebuilt from their parts;
        // calculateTotals does that.
        if (this.total != -99999 && src.total != -99999) {
            this.total += src.total;
        } else if (src.total != -99999) {
            this.total = src.total;
        }

        if (this.totalColor != -99999 && src.totalColor != -99999) {
            this.totalColor += src.totalColor;
        } else if (src.totalColor != -99999) {
            this.totalColor = src.totalColor;
        }

        if (this.totalColorLevel1 != -99999 && src.totalColorLevel1 != -99999) {
            this.totalColorLevel1 += src.totalColorLevel1;
        } else if (src.totalColorLevel1 != -99999) {
            this.totalColorLevel1 = src.totalColorLevel1;
        }

        if (this.totalColorLevel2 != -99999 && src.totalColorLevel2 != -99999) {
            this.totalColorLevel2 += src.totalColorLevel2;
        } else if (src.totalColorLevel2 != -99999) {
            this.totalColorLevel2 = src.totalColorLevel2;
        }

        if (this.totalColorLevel3 != -99999 && src.totalColorLevel3 != -99999) {
            this.totalColorLevel3 += src.totalColorLevel3;
        } else if (src.totalColorLevel3 != -99999) {
            this.totalColorLevel3 = src.totalColorLevel3;
        }

        if (this.totalColorLevel0 != -99999 && src.totalColorLevel0 != -99999) {
            this.totalColorLevel0 += src.totalColorLevel0;
        } else if (src.totalColorLevel0 != -99999) {
            this.totalColorLevel0 = src.totalColorLevel0;
        }

        if (this.totalMono != -99999 && src.totalMono != -99999) {
            this.totalMono += src.totalMono;
        } else if (src.totalMono != -99999) {
            this.totalMono = src.totalMono;
        }

        //Printer
        if (this.printerTotal != -99999 && src.printerTotal != -99999) {
            this.printerTotal += src.printerTotal;
        } else if (src.printerTotal != -99999) {
            this.printerTotal = src.printerTotal;
        }

        if (this.printerColor != -99999 && src.printerColor != -99999) {
            this.printerColor += src.printerColor;
        } else if (src.printerColor != -99999) {
            this.printerColor = src.printerColor;
        }

        if (this.printerColorLevel1 != -99999 && src.printerColorLevel1 != -99999) {
            this.printerColorLevel1 += src.printerColorLevel1;
        } else if (src.printerColorLevel1 != -99999) {
            this.printerColorLevel1 = src.printerColorLevel1;
        }

        if (this.printerColorLevel2 != -99999 && src.printerColorLevel2 != -99999) {
            this.printerColorLevel2 += src.printerColorLevel2;
        } else if (src.printerColorLevel2 != -99999) {
            this.printerColorLevel2 = src.printerColorLevel2;
        }

        if (this.printerColorLevel3 != -99999 && src.printerColorLevel3 != -99999) {
            this.printerColorLevel3 += src.printerColorLevel3;
        } else if (src.printerColorLevel3 != -99999) {
            this.printerColorLevel3 = src.printerColorLevel3;
        }

        if (this.printerColorLevel0 != -99999 && src.printerColorLevel0 != -99999) {
            this.printerColorLevel0 += src.printerColorLevel0;
        } else if (src.printerColorLevel0 != -99999) {
            this.printerColorLevel0 = src.printerColorLevel0;
        }

        if (this.printerMono != -99999 && src.printerMono != -99999) {
            this.printerMono += src.printerMono;
        } else if (src.printerMono != -99999) {
            this.printerMono = src.printerMono;
        }

        //Copier
        if (this.copierTotal != -99999 && src.copierTotal != -99999) {
            this.copierTotal += src.copierTotal;
        } else if (src.copierTotal != -99999) {
            this.copierTotal = src.copierTotal;
        }

        if (this.copierColor != -99999 && src.copierColor != -99999) {
            this.copierColor += src.copierColor;
        } else if (src.copierColor != -99999) {
            this.copierColor = src.copierColor;
        }

        if (this.copierColorLevel1 != -99999 && src.copierColorLevel1 != -99999) {
            this.copierColorLevel1 += src.copierColorLevel1;
        } else if (src.copierColorLevel1 != -99999) {
            this.copierColorLevel1 = src.copierColorLevel1;
        }

        if (this.copierColorLevel2 != -99999 && src.copierColorLevel2 != -99999) {
            this.copierColorLevel2 += src.copierColorLevel2;
        } else if (src.copierColorLevel2 != -99999) {
            this.copierColorLevel2 = src.copierColorLevel2;
        }

        if (this.copierColorLevel3 != -99999 && src.copierColorLevel3 != -99999) {
            this.copierColorLevel3 += src.copierColorLevel3;
        } else if (src.copierColorLevel3 != -99999) {
            this.copierColorLevel3 = src.copierColorLevel3;
        }

        if (this.copierColorLevel0 != -99999 && src.copierColorLevel0 != -99999) {
            this.copierColorLevel0 += src.copierColorLevel0;
        } else if (src.copierColorLevel0 != -99999) {
            this.copierColorLevel0 = src.copierColorLevel0;
        }

        if (this.copierMono != -99999 && src.copierMono != -99999) {
            this.copierMono += src.copierMono;
        } else if (src.copierMono != -99999) {
            this.copierMono = src.copierMono;
        }
        //FAX
        if (this.faxTotal != -99999 && src.faxTotal != -99999) {
            // faxTotal is handled before faxColor and faxMono. Every field is independent, so the
            // order of these blocks does not change the result.
            this.faxTotal += src.faxTotal;
        } else if (src.faxTotal != -99999) {
            this.faxTotal = src.faxTotal;
        }

        if (this.faxColor != -99999 && src.faxColor != -99999) {
            this.faxColor += src.faxColor;
        } else if (src.faxColor != -99999) {
            this.faxColor = src.faxColor;
        }

        if (this.faxColorLevel1 != -99999 && src.faxColorLevel1 != -99999) {
            this.faxColorLevel1 += src.faxColorLevel1;
        } else if (src.faxColorLevel1 != -99999) {
            this.faxColorLevel1 = src.faxColorLevel1;
        }

        if (this.faxColorLevel2 != -99999 && src.faxColorLevel2 != -99999) {
            this.faxColorLevel2 += src.faxColorLevel2;
        } else if (src.faxColorLevel2 != -99999) {
            this.faxColorLevel2 = src.faxColorLevel2;
        }

        if (this.faxColorLevel3 != -99999 && src.faxColorLevel3 != -99999) {
            this.faxColorLevel3 += src.faxColorLevel3;
        } else if (src.faxColorLevel3 != -99999) {
            this.faxColorLevel3 = src.faxColorLevel3;
        }

        if (this.faxColorLevel0 != -99999 && src.faxColorLevel0 != -99999) {
            this.faxColorLevel0 += src.faxColorLevel0;
        } else if (src.faxColorLevel0 != -99999) {
            this.faxColorLevel0 = src.faxColorLevel0;
        }

        if (this.faxMono != -99999 && src.faxMono != -99999) {
            this.faxMono += src.faxMono;
        } else if (src.faxMono != -99999) {
            this.faxMono = src.faxMono;
        }

        //SCANNER
        if (this.scannerTotal != -99999 && src.scannerTotal != -99999) {
            // scannerTotal is summed like the other fields; calculateTotals can rebuild it from
            // the three scanner parts afterwards.
            this.scannerTotal += src.scannerTotal;
        } else if (src.scannerTotal != -99999) {
            this.scannerTotal = src.scannerTotal;
        }

        if (this.scannerCopier != -99999 && src.scannerCopier != -99999) {
            this.scannerCopier += src.scannerCopier;
        } else if (src.scannerCopier != -99999) {
            this.scannerCopier = src.scannerCopier;
        }

        if (this.scannerFax != -99999 && src.scannerFax != -99999) {
            this.scannerFax += src.scannerFax;
        } else if (src.scannerFax != -99999) {
            this.scannerFax = src.scannerFax;
        }

        if (this.scannerOther != -99999 && src.scannerOther != -99999) {
            this.scannerOther += src.scannerOther;
        } else if (src.scannerOther != -99999) {
            this.scannerOther = src.scannerOther;
        }

        //OTHER
        if (this.duplex != -99999 && src.duplex != -99999) {
            this.duplex += src.duplex;
        } else if (src.duplex != -99999) {
            this.duplex = src.duplex;
        }

        if (this.stapples != -99999 && src.stapples != -99999) {
            this.stapples += src.stapples;
        } else if (src.stapples != -99999) {
            this.stapples = src.stapples;
        }

        //PAGES
            //A4
        if (this.pagesTotalA4 != -99999 && src.pagesTotalA4 != -99999) {
            // Page counters for each size and level follow the same four-case rule.
            this.pagesTotalA4 += src.pagesTotalA4;
        } else if (src.pagesTotalA4 != -99999) {
            this.pagesTotalA4 = src.pagesTotalA4;
        }

        if (this.pagesColorA4 != -99999 && src.pagesColorA4 != -99999) {
            this.pagesColorA4 += src.pagesColorA4;
        } else if (src.pagesColorA4 != -99999) {
            this.pagesColorA4 = src.pagesColorA4;
        }

        if (this.pagesColorA4Level1 != -99999 && src.pagesColorA4Level1 != -99999) {
            this.pagesColorA4Level1 += src.pagesColorA4Level1;
        } else if (src.pagesColorA4Level1 != -99999) {
            this.pagesColorA4Level1 = src.pagesColorA4Level1;
        }

        if (this.pagesColorA4Level2 != -99999 && src.pagesColorA4Level2 != -99999) {
            this.pagesColorA4Level2 += src.pagesColorA4Level2;
        } else if (src.pagesColorA4Level2 != -99999) {
            this.pagesColorA4Level2 = src.pagesColorA4Level2;
        }

        if (this.pagesColorA4Level3 != -99999 && src.pagesColorA4Level3 != -99999) {
            this.pagesColorA4Level3 += src.pagesColorA4Level3;
        } else if (src.pagesColorA4Level3 != -99999) {
            this.pagesColorA4Level3 = src.pagesColorA4Level3;
        }

        if (this.pagesColorA4Level0 != -99999 && src.pagesColorA4Level0 != -99999) {
            this.pagesColorA4Level0 += src.pagesColorA4Level0;
        } else if (src.pagesColorA4Level0 != -99999) {
            this.pagesColorA4Level0 = src.pagesColorA4Level0;
        }

        if (this.pagesMonoA4 != -99999 && src.pagesMonoA4 != -99999) {
            this.pagesMonoA4 += src.pagesMonoA4;
        } else if (src.pagesMonoA4 != -99999) {
            this.pagesMonoA4 = src.pagesMonoA4;
        }

            //A3
            
        if (this.pagesTotalA3 != -99999 && src.pagesTotalA3 != -99999) {
            this.pagesTotalA3 += src.pagesTotalA3;
        } else if (src.pagesTotalA3 != -99999) {
            this.pagesTotalA3 = src.pagesTotalA3;
        }

        if (this.pagesColorA3 != -99999 && src.pagesColorA3 != -99999) {
            this.pagesColorA3 += src.pagesColorA3;
        } else if (src.pagesColorA3 != -99999) {
            this.pagesColorA3 = src.pagesColorA3;
        }

        if (this.pagesColorA3Level1 != -99999 && src.pagesColorA3Level1 != -99999) {
            this.pagesColorA3Level1 += src.pagesColorA3Level1;
        } else if (src.pagesColorA3Level1 != -99999) {
            this.pagesColorA3Level1 = src.pagesColorA3Level1;
        }

        if (this.pagesColorA3Level2 != -99999 && src.pagesColorA3Level2 != -99999) {
            this.pagesColorA3Level2 += src.pagesColorA3Level2;
        } else if (src.pagesColorA3Level2 != -99999) {
            this.pagesColorA3Level2 = src.pagesColorA3Level2;
        }

        if (this.pagesColorA3Level3 != -99999 && src.pagesColorA3Level3 != -99999) {
            this.pagesColorA3Level3 += src.pagesColorA3Level3;
        } else if (src.pagesColorA3Level3 != -99999) {
            this.pagesColorA3Level3 = src.pagesColorA3Level3;
        }

        if (this.pagesColorA3Level0 != -99999 && src.pagesColorA3Level0 != -99999) {
            this.pagesColorA3Level0 += src.pagesColorA3Level0;
        } else if (src.pagesColorA3Level0 != -99999) {
            this.pagesColorA3Level0 = src.pagesColorA3Level0;
        }

        if (this.pagesMonoA3 != -99999 && src.pagesMonoA3 != -99999) {
            this.pagesMonoA3 += src.pagesMonoA3;
        } else if (src.pagesMonoA3 != -99999) {
            this.pagesMonoA3 = src.pagesMonoA3;
        }
            //A5
            
        if (this.pagesTotalA5 != -99999 && src.pagesTotalA5 != -99999) {
            this.pagesTotalA5 += src.pagesTotalA5;
        } else if (src.pagesTotalA5 != -99999) {
            this.pagesTotalA5 = src.pagesTotalA5;
        }

        if (this.pagesColorA5 != -99999 && src.pagesColorA5 != -99999) {
            this.pagesColorA5 += src.pagesColorA5;
        } else if (src.pagesColorA5 != -99999) {
            this.pagesColorA5 = src.pagesColorA5;
        }

        if (this.pagesColorA5Level1 != -99999 && src.pagesColorA5Level1 != -99999) {
            this.pagesColorA5Level1 += src.pagesColorA5Level1;
        } else if (src.pagesColorA5Level1 != -99999) {
            this.pagesColorA5Level1 = src.pagesColorA5Level1;
        }

        if (this.pagesColorA5Level2 != -99999 && src.pagesColorA5Level2 != -99999) {
            this.pagesColorA5Level2 += src.pagesColorA5Level2;
        } else if (src.pagesColorA5Level2 != -99999) {
            this.pagesColorA5Level2 = src.pagesColorA5Level2;
        }

        if (this.pagesColorA5Level3 != -99999 && src.pagesColorA5Level3 != -99999) {
            this.pagesColorA5Level3 += src.pagesColorA5Level3;
        } else if (src.pagesColorA5Level3 != -99999) {
            this.pagesColorA5Level3 = src.pagesColorA5Level3;
        }

        if (this.pagesColorA5Level0 != -99999 && src.pagesColorA5Level0 != -99999) {
            this.pagesColorA5Level0 += src.pagesColorA5Level0;
        } else if (src.pagesColorA5Level0 != -99999) {
            this.pagesColorA5Level0 = src.pagesColorA5Level0;
        }

        if (this.pagesMonoA5 != -99999 && src.pagesMonoA5 != -99999) {
            this.pagesMonoA5 += src.pagesMonoA5;
        } else if (src.pagesMonoA5 != -99999) {
            this.pagesMonoA5 = src.pagesMonoA5;
        }
            //Other

        if (this.pagesTotalOther != -99999 && src.pagesTotalOther != -99999) {
            this.pagesTotalOther += src.pagesTotalOther;
        } else if (src.pagesTotalOther != -99999) {
            this.pagesTotalOther = src.pagesTotalOther;
        }

        if (this.pagesColorOther != -99999 && src.pagesColorOther != -99999) {
            this.pagesColorOther += src.pagesColorOther;
        } else if (src.pagesColorOther != -99999) {
            this.pagesColorOther = src.pagesColorOther;
        }

        if (this.pagesColorOtherLevel1 != -99999 && src.pagesColorOtherLevel1 != -99999) {
            this.pagesColorOtherLevel1 += src.pagesColorOtherLevel1;
        } else if (src.pagesColorOtherLevel1 != -99999) {
            this.pagesColorOtherLevel1 = src.pagesColorOtherLevel1;
        }

        if (this.pagesColorOtherLevel2 != -99999 && src.pagesColorOtherLevel2 != -99999) {
            this.pagesColorOtherLevel2 += src.pagesColorOtherLevel2;
        } else if (src.pagesColorOtherLevel2 != -99999) {
            this.pagesColorOtherLevel2 = src.pagesColorOtherLevel2;
        }

        if (this.pagesColorOtherLevel3 != -99999 && src.pagesColorOtherLevel3 != -99999) {
            this.pagesColorOtherLevel3 += src.pagesColorOtherLevel3;
        } else if (src.pagesColorOtherLevel3 != -99999) {
            this.pagesColorOtherLevel3 = src.pagesColorOtherLevel3;
        }

        if (this.pagesColorOtherLevel0 != -99999 && src.pagesColorOtherLevel0 != -99999) {
            this.pagesColorOtherLevel0 += src.pagesColorOtherLevel0;
        } else if (src.pagesColorOtherLevel0 != -99999) {
            this.pagesColorOtherLevel0 = src.pagesColorOtherLevel0;
        }

        if (this.pagesMonoOther != -99999 && src.pagesMonoOther != -99999) {
            this.pagesMonoOther += src.pagesMonoOther;
        } else if (src.pagesMonoOther != -99999) {
            this.pagesMonoOther = src.pagesMonoOther;
        }

    }

    // Rebuilds the derived totals from their parts in a fixed order: device sub-totals, page-size
    // totals, colour-level totals, then totalMono and totalColor through the Calculator, and
    // finally total from those two. Each sum counts only the set parts and gives -99999 only when
    // every part is unset. total must come last because it reads the totalMono and totalColor
    // values set just before it. defs is read only when a mono or colour field is set, so it may
    // be null when all six of those are unset.
    public void calculateTotals(DeviceDefinition defs) {

        // Starts from 0 so that the conditional additions below form the sum. For example,
        // printerColor 200 with printerMono unset gives printerTotal 200, and both unset gives
        // -99999.
        this.printerTotal = 0;

        // 0 is a real value, so printerColor 0 with printerMono unset gives printerTotal 0, not
        // the marker.
        if (this.printerColor == -99999 && this.printerMono == -99999) {
            this.printerTotal = -99999;
        } else {
            if (this.printerColor != -99999) {
                this.printerTotal += this.printerColor;
            }
            if (this.printerMono != -99999) {
                this.printerTotal += this.printerMono;
            }
        }

        // copierTotal and faxTotal are overwritten by the same two-part rule, so a value held
        // before is lost even when one part is unset. For example, copierTotal 500 with
        // copierColor unset and copierMono 300 becomes 300.
        this.copierTotal = 0;

        if (this.copierColor == -99999 && this.copierMono == -99999) {
            this.copierTotal = -99999;
        } else {
            if (this.copierColor != -99999) {
                this.copierTotal += this.copierColor;
            }
            if (this.copierMono != -99999) {
                this.copierTotal += this.copierMono;
            }
        }

        this.faxTotal = 0;

        if (this.faxColor == -99999 && this.faxMono == -99999) {
            this.faxTotal = -99999;
        } else {
            if (this.faxColor != -99999) {
                this.faxTotal += this.faxColor;
            }
            if (this.faxMono != -99999) {
                this.faxTotal += this.faxMono;
            }
        }

        // scannerTotal sums up to three parts and is unset only when scannerCopier, scannerFax and
        // scannerOther are all unset. For example, 30, unset and 5 give 35.
        this.scannerTotal = 0;

        if (this.scannerCopier == -99999 && this.scannerFax == -99999  && this.scannerOther == -99999 ) {
            this.scannerTotal = -99999;
        } else {
            if (this.scannerCopier != -99999) {
                this.scannerTotal += this.scannerCopier;
            }
            if (this.scannerFax!= -99999) {
                this.scannerTotal += this.scannerFax;
            }
            if (this.scannerOther != -99999) {
                this.scannerTotal += this.scannerOther;
            }
        }
        
        // Unlike the device sub-totals above, page totals are rebuilt only while still unset, so a
        // value already present, or a 0 left by zeroUnsetValues, is kept. For example,
        // pagesColorA3 40 and pagesMonoA3 60 give 100 only if pagesTotalA3 was -99999.
        if (this.pagesTotalA3 == -99999) {
            // This temporary 0 is put back to -99999 when both parts are also unset.
            this.pagesTotalA3 = 0;
            if (this.pagesColorA3 == -99999 && this.pagesMonoA3 == -99999) {
                this.pagesTotalA3 = -99999;
            } else {
                if (this.pagesColorA3 != -99999) {
                    this.pagesTotalA3 += this.pagesColorA3;
                }
                if (this.pagesMonoA3 != -99999) {
                    this.pagesTotalA3 += this.pagesMonoA3;
                }
            }
        }

        // A4, A5 and Other get the same rule. The sizes are handled independently, so their order
        // does not matter.
        if (this.pagesTotalA4 == -99999) {
            this.pagesTotalA4 = 0;
            if (this.pagesColorA4 == -99999 && this.pagesMonoA4 == -99999) {
                this.pagesTotalA4 = -99999;
            } else {
                if (this.pagesColorA4 != -99999) {
                    this.pagesTotalA4 += this.pagesColorA4;
                }
                if (this.pagesMonoA4 != -99999) {
                    this.pagesTotalA4 += this.pagesMonoA4;
                }
            }
        }
        
        if (this.pagesTotalA5 == -99999) {
            this.pagesTotalA5 = 0;
            if (this.pagesColorA5 == -99999 && this.pagesMonoA5 == -99999) {
                this.pagesTotalA5 = -99999;
            } else {
                if (this.pagesColorA5 != -99999) {
                    this.pagesTotalA5 += this.pagesColorA5;
                }
                if (this.pagesMonoA5 != -99999) {
                    this.pagesTotalA5 += this.pagesMonoA5;
                }
            }
        }

        if (this.pagesTotalOther == -99999) {
            this.pagesTotalOther = 0;
            if (this.pagesColorOther == -99999 && this.pagesMonoOther == -99999) {
                this.pagesTotalOther = -99999;
            } else {
                if (this.pagesColorOther != -99999) {
                    this.pagesTotalOther += this.pagesColorOther;
                }
                if (this.pagesMonoOther != -99999) {
                    this.pagesTotalOther += this.pagesMonoOther;
                }
            }
        }

        // Each colour-level total sums the same level from printer, copier and fax. For example,
        // printerColorLevel1 10, copierColorLevel1 unset and faxColorLevel1 2 give 12. The
        // page-size level fields are not part of these sums.
        this.totalColorLevel1 = 0;

        if (this.printerColorLevel1 == -99999 && this.copierColorLevel1 == -99999 && this.faxColorLevel1 == -99999) {
            this.totalColorLevel1 = -99999;
        } else {
            if (this.printerColorLevel1 != -99999) {
                this.totalColorLevel1 += this.printerColorLevel1;
            }
            if (this.copierColorLevel1 != -99999) {
                this.totalColorLevel1 += this.copierColorLevel1;
            }
            if (this.faxColorLevel1 != -99999) {
                this.totalColorLevel1 += this.faxColorLevel1;
            }
        }

        this.totalColorLevel2 = 0;

        if (this.printerColorLevel2 == -99999 && this.copierColorLevel2 == -99999 && this.faxColorLevel2 == -99999) {
            this.totalColorLevel2 = -99999;
        } else {
            if (this.printerColorLevel2 != -99999) {
                this.totalColorLevel2 += this.printerColorLevel2;
            }
            if (this.copierColorLevel2 != -99999) {
                this.totalColorLevel2 += this.copierColorLevel2;
            }
            if (this.faxColorLevel2 != -99999) {
                this.totalColorLevel2 += this.faxColorLevel2;
            }
        }

        this.totalColorLevel3 = 0;

        if (this.printerColorLevel3 == -99999 && this.copierColorLevel3 == -99999 && this.faxColorLevel3 == -99999) {
            this.totalColorLevel3 = -99999;
        } else {
            if (this.printerColorLevel3 != -99999) {
                this.totalColorLevel3 += this.printerColorLevel3;
            }
            if (this.copierColorLevel3 != -99999) {
                this.totalColorLevel3 += this.copierColorLevel3;
            }
            if (this.faxColorLevel3 != -99999) {
                this.totalColorLevel3 += this.faxColorLevel3;
            }
        }

        this.totalColorLevel0 = 0;

        if (this.printerColorLevel0 == -99999 && this.copierColorLevel0 == -99999 && this.faxColorLevel0 == -99999) {
            this.totalColorLevel0 = -99999;
        } else {
            if (this.printerColorLevel0 != -99999) {
                this.totalColorLevel0 += this.printerColorLevel0;
            }
            if (this.copierColorLevel0 != -99999) {
                this.totalColorLevel0 += this.copierColorLevel0;
            }
            if (this.faxColorLevel0 != -99999) {
                this.totalColorLevel0 += this.faxColorLevel0;
            }
        }

        // One Calculator instance serves both expressions; all six variables are registered before
        // either parse, so either expression may refer to any of them.
        Calculator calculator = new Calculator();

        // The conditional expression has type double, so unset values go in as 0.0 and set values
        // are also passed as doubles. For example, printerMono 300, copierMono unset and faxMono
        // 20 register 300.0, 0.0 and 20.0.
        calculator.addVariable("printerMono", ((this.printerMono != -99999) ? this.printerMono : 0.0));
        calculator.addVariable("copierMono", ((this.copierMono != -99999) ? this.copierMono : 0.0));
        calculator.addVariable("faxMono", ((this.faxMono != -99999) ? this.faxMono : 0.0));

        calculator.addVariable("printerColor", ((this.printerColor != -99999) ? this.printerColor : 0.0));
        calculator.addVariable("copierColor", ((this.copierColor != -99999) ? this.copierColor : 0.0));
        calculator.addVariable("faxColor", ((this.faxColor != -99999) ? this.faxColor : 0.0));

        // totalMono is recomputed only when at least one mono part is set; otherwise it keeps its
        // earlier value, which the total step below can still add in.
        if (this.printerMono != -99999 || this.copierMono != -99999 || this.faxMono != -99999) {
            // parse runs before calculateLong, so the result comes from defs.totalCalculationMono
            // with the variables registered above; that long result becomes totalMono.
            calculator.parse(defs.totalCalculationMono);
            this.totalMono = calculator.calculateLong();

        }

        if (this.printerColor != -99999 || this.copierColor != -99999 || this.faxColor != -99999) {
            // Same steps for colour, using defs.totalCalculationColor to produce totalColor.
            calculator.parse(defs.totalCalculationColor);
            this.totalColor = calculator.calculateLong();

        }

        // Reset before summing. The marker test right after looks at the six raw mono and colour
        // fields, not at totalMono or totalColor.
        this.total = 0;

        // If all six raw fields are unset, total becomes -99999 whatever totalMono and totalColor
        // hold; otherwise total is built from whichever of those two is set.
        if ((this.printerMono == -99999
                && this.copierMono == -99999
                && this.faxMono == -99999)
                && (this.printerColor == -99999
                && this.copierColor == -99999
                && this.faxColor == -99999)) {

            this.total = -99999;

        } else {

            // Example: totalColor 200 and totalMono 300 give total 500; totalColor 200 with
            // totalMono unset gives 200.
            if (this.totalColor != -99999) {
                this.total += this.totalColor;
            }

            if (this.totalMono != -99999) {
                this.total += this.totalMono;
            }
        }
    }
    
    // Recomputes only total, from totalColor and totalMono, without touching any other field or
    // using a DeviceDefinition, so it relies on those two already being filled in. For example,
    // totalColor unset and totalMono 400 give 400, and both unset give -99999.
    public void calculateOIDTotal(){
        this.total = 0;

        if (this.totalColor== -99999 && this.totalMono== -99999) {
            this.total = -99999;
        } else {
            if (this.totalColor != -99999) {
                this.total += this.totalColor;
            }
            if (this.totalMono!= -99999) {
                this.total += this.totalMono;
            }
        }
    }

    // @XmlTransient keeps this method out of the JAXB mapping, so it needs no entry in propOrder.
    @XmlTransient
    public boolean isCleared(){
        // Only a positive clearingId counts. 0 and negative ids both give false, even though
        // setCleared stamps cleared for any non-zero id.
        return this.clearingId > 0;
    }
    
    // Shorthand that lets the three-argument form create a new destination object.
    public static PrintCounter buildCounterSum(PrintCounter src1, PrintCounter src2){
        return buildCounterSum(src1,src2,null);
    }
    
    // Builds a counter whose fields are the per-field difference src2 minus src1, so src1 must be
    // the earlier reading and src2 the later one; swapped arguments give 0 for every field that
    // grew. dst, when given, is filled and returned; otherwise a new PrintCounter is used. If
    // either source is null, dst is returned unchanged, which for a new object means every counter
    // is -99999.
    public static PrintCounter buildCounterSum(PrintCounter src1, PrintCounter src2, PrintCounter dst) {
        if(dst ==null){
            dst = new PrintCounter();
        }
        
        // The null check comes after dst is created, so callers always get a non-null object back.
        if (src2 == null || src1 == null) {
            return dst;
        }

        // Each field goes through calculateCounterPair; for example, src1.total 1000 and
        // src2.total 1300 give 300. Totals are differenced directly rather than rebuilt from the
        // differenced parts.
        dst.lifeCount = calculateCounterPair(src1.lifeCount, src2.lifeCount);
        dst.total = calculateCounterPair(src1.total, src2.total);

        dst.totalMono = calculateCounterPair(src1.totalMono, src2.totalMono);
        dst.totalColor = calculateCounterPair(src1.totalColor, src2.totalColor);

        dst.totalColorLevel1 = calculateCounterPair(src1.totalColorLevel1, src2.totalColorLevel1);
        dst.totalColorLevel2 = calculateCounterPair(src1.totalColorLevel2, src2.totalColorLevel2);
        dst.totalColorLevel3 = calculateCounterPair(src1.totalColorLevel3, src2.totalColorLevel3);
        dst.totalColorLevel0 = calculateCounterPair(src1.totalColorLevel0, src2.totalColorLevel0);

        //Printer
        dst.printerTotal = calculateCounterPair(src1.printerTotal, src2.printerTotal);

        dst.printerMono = calculateCounterPair(src1.printerMono, src2.printerMono);
        dst.printerColor = calculateCounterPair(src1.printerColor, src2.printerColor);

        dst.printerColorLevel1 = calculateCounterPair(src1.printerColorLevel1, src2.printerColorLevel1);
        dst.printerColorLevel2 = calculateCounterPair(src1.printerColorLevel2, src2.printerColorLevel2);
        dst.printerColorLevel3 = calculateCounterPair(src1.printerColorLevel3, src2.printerColorLevel3);
        dst.printerColorLevel0 = calculateCounterPair(src1.printerColorLevel0, src2.printerColorLevel0);

        //Copier
        dst.copierTotal = calculateCounterPair(src1.copierTotal, src2.copierTotal);

        dst.copierMono = calculateCounterPair(src1.copierMono, src2.copierMono);
        dst.copierColor = calculateCounterPair(src1.copierColor, src2.copierColor);

        dst.copierColorLevel1 = calculateCounterPair(src1.copierColorLevel1, src2.copierColorLevel1);
        dst.copierColorLevel2 = calculateCounterPair(src1.copierColorLevel2, src2.copierColorLevel2);
        dst.copierColorLevel3 = calculateCounterPair(src1.copierColorLevel3, src2.copierColorLevel3);
        dst.copierColorLevel0 = calculateCounterPair(src1.copierColorLevel0, src2.copierColorLevel0);

        //FAX
        dst.faxTotal = calculateCounterPair(src1.faxTotal, src2.faxTotal);

        dst.faxMono = calculateCounterPair(src1.faxMono, src2.faxMono);
        dst.faxColor = calculateCounterPair(src1.faxColor, src2.faxColor);

        dst.faxColorLevel1 = calculateCounterPair(src1.faxColorLevel1, src2.faxColorLevel1);
        dst.faxColorLevel2 = calculateCounterPair(src1.faxColorLevel2, src2.faxColorLevel2);
        dst.faxColorLevel3 = calculateCounterPair(src1.faxColorLevel3, src2.faxColorLevel3);
        dst.faxColorLevel0 = calculateCounterPair(src1.faxColorLevel0, src2.faxColorLevel0);

        // scannerTotal is differenced from the sources' own scannerTotal values; calculateTotals
        // on the result would instead rebuild it from the differenced scanner parts.
        dst.scannerTotal = calculateCounterPair(src1.scannerTotal, src2.scannerTotal);

        dst.scannerCopier = calculateCounterPair(src1.scannerCopier, src2.scannerCopier);
        dst.scannerFax = calculateCounterPair(src1.scannerFax, src2.scannerFax);
        dst.scannerOther = calculateCounterPair(src1.scannerOther, src2.scannerOther);
        //Other
        dst.duplex = calculateCounterPair(src1.duplex, src2.duplex);
        dst.stapples = calculateCounterPair(src1.stapples, src2.stapples);

        //Pages
        //A4
        dst.pagesTotalA4 = calculateCounterPair(src1.pagesTotalA4, src2.pagesTotalA4);

        // Page colour and mono counts are differenced per size, followed by the four colour levels
        // of that size.
        dst.pagesColorA4 = calculateCounterPair(src1.pagesColorA4, src2.pagesColorA4);
        dst.pagesMonoA4 = calculateCounterPair(src1.pagesMonoA4, src2.pagesMonoA4);

        dst.pagesColorA4Level1 = calculateCounterPair(src1.pagesColorA4Level1, src2.pagesColorA4Level1);
        dst.pagesColorA4Level2 = calculateCounterPair(src1.pagesColorA4Level2, src2.pagesColorA4Level2);
        dst.pagesColorA4Level3 = calculateCounterPair(src1.pagesColorA4Level3, src2.pagesColorA4Level3);
        dst.pagesColorA4Level0 = calculateCounterPair(src1.pagesColorA4Level0, src2.pagesColorA4Level0);

        //A3
        dst.pagesTotalA3 = calculateCounterPair(src1.pagesTotalA3, src2.pagesTotalA3);

        dst.pagesColorA3 = calculateCounterPair(src1.pagesColorA3, src2.pagesColorA3);
        dst.pagesMonoA3 = calculateCounterPair(src1.pagesMonoA3, src2.pagesMonoA3);

        dst.pagesColorA3Level1 = calculateCounterPair(src1.pagesColorA3Level1, src2.pagesColorA3Level1);
        dst.pagesColorA3Level2 = calculateCounterPair(src1.pagesColorA3Level2, src2.pagesColorA3Level2);
        dst.pagesColorA3Level3 = calculateCounterPair(src1.pagesColorA3Level3, src2.pagesColorA3Level3);
        dst.pagesColorA3Level0 = calculateCounterPair(src1.pagesColorA3Level0, src2.pagesColorA3Level0);

        //A5
        dst.pagesTotalA5 = calculateCounterPair(src1.pagesTotalA5, src2.pagesTotalA5);

        dst.pagesColorA5 = calculateCounterPair(src1.pagesColorA5, src2.pagesColorA5);
        dst.pagesMonoA5 = calculateCounterPair(src1.pagesMonoA5, src2.pagesMonoA5);

        dst.pagesColorA5Level1 = calculateCounterPair(src1.pagesColorA5Level1, src2.pagesColorA5Level1);
        dst.pagesColorA5Level2 = calculateCounterPair(src1.pagesColorA5Level2, src2.pagesColorA5Level2);
        dst.pagesColorA5Level3 = calculateCounterPair(src1.pagesColorA5Level3, src2.pagesColorA5Level3);
        dst.pagesColorA5Level0 = calculateCounterPair(src1.pagesColorA5Level0, src2.pagesColorA5Level0);

        //Other
        dst.pagesTotalOther = calculateCounterPair(src1.pagesTotalOther, src2.pagesTotalOther);

        dst.pagesColorOther = calculateCounterPair(src1.pagesColorOther, src2.pagesColorOther);
        dst.pagesMonoOther = calculateCounterPair(src1.pagesMonoOther, src2.pagesMonoOther);

        dst.pagesColorOtherLevel1 = calculateCounterPair(src1.pagesColorOtherLevel1, src2.pagesColorOtherLevel1);
        dst.pagesColorOtherLevel2 = calculateCounterPair(src1.pagesColorOtherLevel2, src2.pagesColorOtherLevel2);
        dst.pagesColorOtherLevel3 = calculateCounterPair(src1.pagesColorOtherLevel3, src2.pagesColorOtherLevel3);
        dst.pagesColorOtherLevel0 = calculateCounterPair(src1.pagesColorOtherLevel0, src2.pagesColorOtherLevel0);

        // deviceId, counterType, counterId, originId and the clearing fields of dst are not set
        // here; they keep whatever dst already held. The resulting period runs from the earlier
        // reading's counterDate to the later reading's counterCheckDate.
        dst.counterDate = src1.counterDate;
        dst.counterCheckDate = src2.counterCheckDate;

        // The difference gets its own current recordTimestamp, and a tCounter attached to dst is
        // refreshed as well.
        dst.updateTimestamp();

        return dst;
    }

    // Decides whether level data exists by looking only at level 1 of printer, copier and fax, and
    // returns true if any of the three is set. For example, printerColorLevel1 0 gives true,
    // because 0 is a real value.
    public boolean hasColorLevelCounters() {
        if (this.printerColorLevel1 == -99999 && this.copierColorLevel1 == -99999 && this.faxColorLevel1 == -99999) {
            return false;
        }
        return true;
    }

    // Overwrites every colour-level field (totals, printer, copier, fax and all page sizes) with
    // src's values, unset markers included, so a level that src lacks becomes unset here. All
    // other fields stay as they were, and src must not be null.
    public void copyColorLevelCounters(PrintCounter src){
        this.totalColorLevel1 = src.totalColorLevel1;
        this.totalColorLevel2 = src.totalColorLevel2;
        this.totalColorLevel3 = src.totalColorLevel3;
        this.totalColorLevel0 = src.totalColorLevel0;
        //Printer
        this.printerColorLevel1 = src.printerColorLevel1;
        this.printerColorLevel2 = src.printerColorLevel2;
        this.printerColorLevel3 = src.printerColorLevel3;
        this.printerColorLevel0 = src.printerColorLevel0;
        //Copier
        this.copierColorLevel1 = src.copierColorLevel1;
        this.copierColorLevel2 = src.copierColorLevel2;
        this.copierColorLevel3 = src.copierColorLevel3;
        this.copierColorLevel0 = src.copierColorLevel0;
        //FAX
        this.faxColorLevel1 = src.faxColorLevel1;
        this.faxColorLevel2 = src.faxColorLevel2;
        this.faxColorLevel3 = src.faxColorLevel3;
        this.faxColorLevel0 = src.faxColorLevel0;
        //PAGES
        //A4
        this.pagesColorA4Level1 = src.pagesColorA4Level1;
        this.pagesColorA4Level2 = src.pagesColorA4Level2;
        this.pagesColorA4Level3 = src.pagesColorA4Level3;
        this.pagesColorA4Level0 = src.pagesColorA4Level0;
        //A3
        this.pagesColorA3Level1 = src.pagesColorA3Level1;
        this.pagesColorA3Level2 = src.pagesColorA3Level2;
        this.pagesColorA3Level3 = src.pagesColorA3Level3;
        this.pagesColorA3Level0 = src.pagesColorA3Level0;
        //A5
        this.pagesColorA5Level1 = src.pagesColorA5Level1;
        this.pagesColorA5Level2 = src.pagesColorA5Level2;
        this.pagesColorA5Level3 = src.pagesColorA5Level3;
        this.pagesColorA5Level0 = src.pagesColorA5Level0;
        //Other
        this.pagesColorOtherLevel1 = src.pagesColorOtherLevel1;
        this.pagesColorOtherLevel2 = src.pagesColorOtherLevel2;
        this.pagesColorOtherLevel3 = src.pagesColorOtherLevel3;
        this.pagesColorOtherLevel0 = src.pagesColorOtherLevel0;
    }
    
    // Replaces tCounter with a new TCounterRow that carries this counter's id, then copies src's
    // row into it. counterId must be set before the call for the row to receive it, and any row
    // held before is discarded.
    public void copyTCounters(PrintCounter src){
        this.tCounter = new TCounterRow();
        this.tCounter.counterId=this.counterId;
        this.tCounter.copy(src.tCounter);
    }

    // Difference of the later reading minus the earlier one, floored at 0; unset if either is negative
    private static long calculateCounterPair(long minusCounter, long mainCounter) {

        // The -99999 marker is negative, so an unset value on either side leaves the field unset
        // in the difference.
        if (minusCounter < 0 || mainCounter < 0) {
            return -99999;
        }

        // Example: an earlier reading of 1000 and a later one of 1250 give 250.
        long counterValue = mainCounter - minusCounter;

        // A later reading below the earlier one, for example 1250 then 1000, gives 0 rather than
        // -250, so a difference is never negative.
        if (counterValue < 0) {
            return 0;
        }

        return counterValue;
    }

    // Compares the raw readings together with total, totalMono, totalColor, duplex and stapples.
    // Two unset fields count as equal. printerTotal, copierTotal, faxTotal, scannerTotal, the
    // totalColorLevel fields, the page-size totals, the Other page group, dates, ids and links are
    // not compared. cntr2 must be a PrintCounter: another type throws ClassCastException, and null
    // throws NullPointerException at the first field read.
    public boolean checkEqual(Object cntr2) {

        boolean retVal = true;

        PrintCounter counter2 = (PrintCounter) cntr2;

        // & on booleans evaluates both sides, so every field read below always runs; the result is
        // the same as with &&.
        retVal = retVal
                & this.lifeCount == counter2.lifeCount
                & this.printerColor == counter2.printerColor
                & this.printerColorLevel1 == counter2.printerColorLevel1
                & this.printerColorLevel2 == counter2.printerColorLevel2
                & this.printerColorLevel3 == counter2.printerColorLevel3
                & this.printerColorLevel0 == counter2.printerColorLevel0
                & this.printerMono == counter2.printerMono
                & this.copierColor == counter2.copierColor
                & this.copierColorLevel1 == counter2.copierColorLevel1
                & this.copierColorLevel2 == counter2.copierColorLevel2
                & this.copierColorLevel3 == counter2.copierColorLevel3
                & this.copierColorLevel0 == counter2.copierColorLevel0
                & this.copierMono == counter2.copierMono
                & this.faxMono == counter2.faxMono
                & this.faxColor == counter2.faxColor
                & this.faxColorLevel1 == counter2.faxColorLevel1
                & this.faxColorLevel2 == counter2.faxColorLevel2
                & this.faxColorLevel3 == counter2.faxColorLevel3
                & this.faxColorLevel0 == counter2.faxColorLevel0
                & this.scannerCopier == counter2.scannerCopier
                & this.scannerFax == counter2.scannerFax
                & this.scannerOther == counter2.scannerOther
                & this.pagesMonoA4 == counter2.pagesMonoA4
                & this.pagesColorA4 == counter2.pagesColorA4
                & this.pagesColorA4Level1 == counter2.pagesColorA4Level1
                & this.pagesColorA4Level2 == counter2.pagesColorA4Level2
                & this.pagesColorA4Level3 == counter2.pagesColorA4Level3
                & this.pagesColorA4Level0 == counter2.pagesColorA4Level0
                & this.pagesMonoA3 == counter2.pagesMonoA3
                & this.pagesColorA3 == counter2.pagesColorA3
                & this.pagesColorA3Level1 == counter2.pagesColorA3Level1
                & this.pagesColorA3Level2 == counter2.pagesColorA3Level2
                & this.pagesColorA3Level3 == counter2.pagesColorA3Level3
                & this.pagesColorA3Level0 == counter2.pagesColorA3Level0
                & this.pagesMonoA5 == counter2.pagesMonoA5
                & this.pagesColorA5 == counter2.pagesColorA5
                & this.pagesColorA5Level1 == counter2.pagesColorA5Level1
                & this.pagesColorA5Level2 == counter2.pagesColorA5Level2
                & this.pagesColorA5Level3 == counter2.pagesColorA5Level3
                & this.pagesColorA5Level0 == counter2.pagesColorA5Level0
                & this.total == counter2.total
                & this.totalMono == counter2.totalMono
                & this.totalColor == counter2.totalColor
                & this.duplex == counter2.duplex
                & this.stapples == counter2.stapples;

        return retVal;
    }

    // Records clearing. A non-zero id sets cleared to now, 0 removes the clearing by nulling
    // cleared, and in both cases recordTimestamp and any attached tCounter are refreshed.
    // isCleared then follows clearingId: setCleared(7) makes it true and setCleared(0) makes it
    // false.
    public void setCleared(int clearingId){
        // The id is stored before the stamp is chosen, and only exactly 0 nulls cleared; a
        // negative id stamps it just like a positive one.
        this.clearingId = clearingId;
        if(clearingId==0)
            this.cleared = null;
        else
            this.cleared = new Timestamp(new Date().getTime());
        this.updateTimestamp();
    }
    
    @Override
    public String toString() {
        // Lists identity, dates, grand totals, sub-totals, and the raw mono, colour and page
        // fields. The colour-level fields and originId are left out, so two objects that print the
        // same text can still differ.
        return "PrintCounter ["
                + "counterId="
                + counterId
                + ", deviceId="
                + deviceId
                + ", counterType="
                + counterType
                + ", lifeCount="
                + lifeCount
                + ", total="
                + total
                + ", totalColor="
                + totalColor
                + ", totalMono="
                + totalMono
                + ", printerTotal="
                + printerTotal
                + ", counterDate="
                + counterDate
                + ", counterCheckDate="
                + counterCheckDate
                + ", printerColor="
                + printerColor
                + ", printerMono="
                + printerMono
                + ", copierTotal="
                + copierTotal
                + ", copierColor="
                + copierColor
                + ", copierMono="
                + copierMono
                + ", faxMono="
                + faxMono
                + ", faxColor="
                + faxColor
                + ", faxTotal="
                + faxTotal
                + ", scannerTotal="
                + scannerTotal
                + ", scannerCopier="
                + scannerCopier
                + ", scannerFax="
                + scannerFax
                + ", scannerOther="
                + scannerOther
                + ", duplex="
                + duplex
                + ", stapples="
                + stapples
                + ", pagesTotalA4="
                + pagesTotalA4
                + ", pagesColorA4="
                + pagesColorA4
                + ", pagesMonoA4="
                + pagesMonoA4
                + ", pagesTotalA3="
                + pagesTotalA3
                + ", pagesColorA3="
                + pagesColorA3
                + ", pagesMonoA3="
                + pagesMonoA3
                + ", pagesTotalA5="
                + pagesTotalA5
                + ", pagesColorA5="
                + pagesColorA5
                + ", pagesMonoA5="
                + pagesMonoA5
                + ", pagesTotalOther="
                + pagesTotalOther
                + ", pagesColorOther="
                + pagesColorOther
                + ", pagesMonoOther="
                + pagesMonoOther
                + ", cleared="
                + cleared
                + ", clearingId="
                + clearingId
                + ", recordTimestamp="
                + recordTimestamp
                + ", counterMonth="
                + counterMonth
                + ", counterYear="
                + counterYear
                + ", counterDay="
                + counterDay
                + ", counterHour="
                + counterHour
                + "]";
    }
    
    // Hands this object and target to BeanUtils.copyKnownProperties; its reflective
    // IllegalAccessException and NoSuchFieldException reach the caller unchanged.
    public void copyTo(Object target) throws IllegalAccessException, NoSuchFieldException{
        BeanUtils.copyKnownProperties(this, target, true);   
    }    
}
