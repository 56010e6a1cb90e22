/*
 * Describes one supply part, identified by its toner fields and carrying the provider's part
 * number, reach and ordering and interpolation settings. It is stored through StoreMapper and
 * serialized to XML and JSON. recordTimestamp drives needsSync together with an ObjectChangesList
 * of pending property changes. buildChangesList and syncPropertyChanges hand the
 * @ObjectPropertyChange fields to ObjectChangesList for diffing and merging. getUniqueKey and
 * matches give two separate notions of identity: a concatenated key and a field-by-field
 * comparison.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.locking.ReadWriteLockObject;
import components.base.utils.BeanUtils;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupplyPart extends ReadWriteLockObject implements Serializable
{
	private static final long		serialVersionUID			= 1L;

	public String					partId;
	public String					manufacturer;
	public String					model;
	public int						tonerType;
	public int						tonerColor;
	public int						tonerIndex;
	public int						tonerMaxLevel;
	public String					tonerDescription;
	
	/**
	 * Creates a fresh part and fills it from this one through BeanUtils.copyObject, so the copy
	 * does not share this instance's lock state with the original.
	 */
	public SupplyPart clonePart() throws CloneNotSupportedException, IllegalAccessException, NoSuchFieldException 
	{
		SupplyPart part = new SupplyPart();
		BeanUtils.copyObject( this, part, true );
		return part;
	}

	// providers supply part information
	@ObjectPropertyChange
	public String					supplyPartNo				= "";

	@ObjectPropertyChange
	public String					supplyPartDescription;

	@ObjectPropertyChange
	public int						supplyPagesReach			= 0;

	@ObjectPropertyChange
	public int						supplyPagesCoverage			= 5;

	@ObjectPropertyChange
	public boolean					querySupply					= true;

	@ObjectPropertyChange
	public boolean					orderSupply					= true;

	@ObjectPropertyChange
	public boolean					allowInterpolate			= true;

	@ObjectPropertyChange
	public boolean					forceInterpolate			= false;

	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp				recordTimestamp;

	/**
	 * Update timestamp.
	 */
	public void updateTimestamp()
	{
		// Sets recordTimestamp to the current time in milliseconds.
		recordTimestamp = new Timestamp( new Date().getTime() );
	}

	/**
	 * Update max timestamp.
	 * 
	 * @param timestamp
	 *            the timestamp
	 */
	public void updateMaxTimestamp(Timestamp timestamp)
	{
		// Keeps the later of the two times. recordTimestamp must already be set, because before is
		// called on it.
		if (this.recordTimestamp.before( timestamp )) this.recordTimestamp = timestamp;
	}

	@JsonProperty
	public String getTonerColorDesc()
	{
		// The Desc getters are written to JSON, while the Name getters below are excluded from XML
		// by @XmlTransient.
		return TonerColors.get( tonerColor ).getDisplayValue();
	}

	@XmlTransient
	public String getTonerColorName()
	{
		return TonerColors.get( tonerColor ).getName();
	}

	@JsonProperty
	public String getTonerTypeDesc()
	{
		return TonerTypes.get( tonerType ).getDisplayValue();
	}

	@XmlTransient
	public String getTonerTypeName()
	{
		return TonerTypes.get( tonerType ).getName();
	}

	/**
	 * Checks if sync needed.
	 * 
	 * @param doSync
	 *            the do sync
	 * @param changes
	 *            the changes list
	 * @param timestamp
	 *            the timestamp
	 * @return true, if sync needed
	 * @throws InterruptedException
	 */
	public boolean needsSync(boolean doSync, ObjectChangesList changes, Timestamp timestamp) throws InterruptedException
	{
		// Checks in order: a forced sync, a missing reference time, a missing record time, or a
		// record newer than the reference each mean sync. Only otherwise are pending changes
		// consulted.
		if (doSync) return true;
		if (timestamp == null) return true;
		if (recordTimestamp == null) return true;
		if (recordTimestamp.compareTo( timestamp ) > 0) return true;

		// Pending changes are looked up by partId and the runtime simple class name.
		return changes.hasChange( partId, this.getClass().getSimpleName() ); // pending property changes
	}

	/**
	 * Builds the list of property changes between the source and this part.
	 * 
	 * @param source
	 *            the source
	 * @param forename
	 *            the forename
	 * @return the changes list
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 */
	public ObjectChangesList buildChangesList(SupplyPart source, String forename) throws NoSuchFieldException, SecurityException, IllegalAccessException
	{
		// Diffs source against this part under partId, with forename passed through to
		// ObjectChangesList.
		return ObjectChangesList.buildChangesList( partId, source, this, forename );
	}

	public boolean syncPropertyChanges(SupplyPart source, ObjectChangesList repoChanges, ObjectChangesList localChanges) throws IllegalArgumentException,
			IllegalAccessException, NoSuchFieldException, InterruptedException
	{
		// Merges using only the newest repository changes for the source's partId and the newest
		// local changes for this partId, both under the type name "SupplyPart". The boolean comes
		// from ObjectChangesList.syncPropertyChanges.
		return ObjectChangesList.syncPropertyChanges(
				source, repoChanges.getMaxChanges( source.partId, "SupplyPart" ),
				this, localChanges.getMaxChanges( partId, "SupplyPart" ) );
	}

	/**
	 * Gets the unique key.
	 * 
	 * @return the unique key
	 */
	@JsonIgnore
	public String getUniqueKey()
	{
		// Concatenates the fields with no separator: "M", "X", type 1, colour 2, "D" and max level
		// 100 give "MX12D100".
		return manufacturer + model + tonerType + tonerColor + tonerDescription + tonerMaxLevel;
	}

	@JsonIgnore
	public String getOldUniqueKey()
	{
		// Same key without tonerMaxLevel, so parts that differ only in max level share this key.
		return manufacturer + model + tonerType + tonerColor + tonerDescription;
	}

	/**
	 * Compare the given part with this part for equality
	 * 
	 * @param cmp
	 *            the cmp
	 * @return true, if successful
	 */
	public boolean matches(SupplyPart cmp)
	{
		// Compares every listed field without stopping early. manufacturer, tonerType and
		// tonerDescription take no part in the result.
		boolean	matches = true;
		
		if(!partId.equals(cmp.partId)) matches = false;
		if(!supplyPartNo.equals(cmp.supplyPartNo)) matches = false;
		if(!supplyPartDescription.equals(cmp.supplyPartDescription)) matches = false;
		if(supplyPagesReach != cmp.supplyPagesReach) matches = false;
		if(supplyPagesCoverage != cmp.supplyPagesCoverage) matches = false;
		if(querySupply != cmp.querySupply) matches = false;
		if(orderSupply != cmp.orderSupply) matches = false;
		if(allowInterpolate != cmp.allowInterpolate) matches = false;
		if(forceInterpolate != cmp.forceInterpolate) matches = false;
		if(tonerColor != cmp.tonerColor) matches = false;
		if(tonerIndex != cmp.tonerIndex) matches = false;
		if(tonerMaxLevel != cmp.tonerMaxLevel) matches = false;
		if(!model.equals(cmp.model)) matches = false;		
			
		return matches;
	}
}
