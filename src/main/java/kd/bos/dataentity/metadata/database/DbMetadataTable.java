/*
 * Describes a table: its columns, primary key, seq and version columns, relations, child tables,
 * index, locale and read-filter settings. Columns added through getColumns point back to this
 * table. getColumnsByTableGroup splits columns into the main table and extension groups and can
 * cache the result. isSubEntry and getReadFilter read the DataEntityTypeMap, which is set
 * separately.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.IFilterProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.SqlBuilder;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Represents a table object used in database schema.
 */
@ScriptDeprecated
@SdkPublic
public class DbMetadataTable extends DbMetadataBase
{
	/**
	 * Initializes a new instance of the xref:kd.bos.dataentity.metadata.database.DbMetadataTable class.
	 */
	public DbMetadataTable()
	{
		// Relations and child tables start empty here; their setters are private, so these
		// instances last for the table's lifetime.
		this.setRelations(new DbMetadataRelationCollection());
		this.setChildTables(new DbMetadataTableCollection());
	}

	private DataEntityTypeMap dataEntityTypeMap;
	/**
	 * Gets the columns collection.
	 */
	private DbMetadataColumnCollection columns = new DbMetadataColumnCollection(this);
	public final DbMetadataColumnCollection getColumns()
	{
		return columns;
	}
	/**
	 * Columns added through a replacement collection are attached to the table that the collection
	 * was constructed with.
	 */
	public void setColumns(DbMetadataColumnCollection value){
		columns = value;
	}

	/**
	 * Gets the primary key.
	 */
	private DbMetadataColumn primaryKey;
	public final DbMetadataColumn getPrimaryKey()
	{
		return primaryKey;
	}
	public final void setPrimaryKey(DbMetadataColumn value)
	{
		primaryKey = value;
	}
	/**
	 * Gets the FSEQ column.
	 */
	private DbMetadataColumn seq;
	public final DbMetadataColumn getSeq()
	{
		return seq;
	}
	public final void setSeq(DbMetadataColumn value)
	{
		seq = value;
	}
	/**
	 * Gets the version column.
	 */
	private DbMetadataColumn versionColumn;
	public final DbMetadataColumn getVersionColumn()
	{
		return versionColumn;
	}
	public final void setVersionColumn(DbMetadataColumn value)
	{
		versionColumn = value;
	}

	/**
	 * Gets the relations collection.
	 */
	private DbMetadataRelationCollection relations;
	public final DbMetadataRelationCollection getRelations()
	{
		return relations;
	}
	private void setRelations(DbMetadataRelationCollection value)
	{
		relations = value;
	}

	/**
	 * Gets the parent relation
	 */
	private DbMetadataRelation parentRelation;
	public final DbMetadataRelation getParentRelation()
	{
		return parentRelation;
	}
	public final void setParentRelation(DbMetadataRelation value)
	{
		parentRelation = value;
	}

	/**
	 * Gets the child tables.
	 */
	private DbMetadataTableCollection childTables;
	public final DbMetadataTableCollection getChildTables()
	{
		return childTables;
	}
	private void setChildTables(DbMetadataTableCollection value)
	{
		childTables = value;
	}

	/**
	 * Gets the column collection by table group include underlying columns.
	 */
	private List<Tuple<String, DbMetadataColumn[]>> _columnsByTableGroupCache;
	/**
	 * Groups this table's own columns, caches the result and puts the primary key at the head of
	 * each extension group.
	 */
	public final List<Tuple<String, DbMetadataColumn[]>> getColumnsByTableGroup()
	{
		return getColumnsByTableGroup(getColumns(), true, true);
	}

	/**
	 * With useCache true, grouping runs only while the cache is empty, and after that the cached
	 * list is returned even if the columns argument differs. With useCache false, it always
	 * regroups the given list and leaves the cache untouched.
	 */
	public final List<Tuple<String, DbMetadataColumn[]>> getColumnsByTableGroup(List<DbMetadataColumn> columns, boolean useCache, boolean includeExtTablePK)
	{
		List<Tuple<String, DbMetadataColumn[]>> ret = null;

		if (_columnsByTableGroupCache == null || !useCache)
		{
			ArrayList<DbMetadataColumn> mainTableColumns = new ArrayList<DbMetadataColumn>(columns.size());
			HashMap<String, ArrayList<DbMetadataColumn>> dict = null;

			for (DbMetadataColumn column : columns)
			{
				// A null or empty table group puts the column in the main table.
				if (column.getTableGroup() == null || column.getTableGroup().isEmpty())
				{
					mainTableColumns.add(column);
				}
				else
				{
					// The map is created only when the first grouped column appears.
					if (dict == null)
						dict = new HashMap<String, ArrayList<DbMetadataColumn>>(2);

					ArrayList<DbMetadataColumn> groupColumns;
					if ((groupColumns=dict.get(column.getTableGroup())) == null)
					{
						groupColumns = new ArrayList<DbMetadataColumn>();
						// The primary key is added once, when the group is created, so it comes
						// before that group's columns.
						if (includeExtTablePK)
						{
							groupColumns.add(getPrimaryKey());
						}
						dict.put(column.getTableGroup(), groupColumns);
					}
					groupColumns.add(column);
				}
			}

			// For columns A (no group), B and C (g1) and D (g2) with the primary key included, the
			// result is ("",[A]), ("g1",[PK,B,C]), ("g2",[PK,D]). The main entry is always first,
			// even when it is empty. The order of the groups follows HashMap iteration, not column
			// order.
			int count = (dict == null ? 0 : dict.size()) + 1;
			List<Tuple<String, DbMetadataColumn[]>> result = new ArrayList<Tuple<String, DbMetadataColumn[]>>(count);

			// Represents main table
			result.add(new Tuple<String, DbMetadataColumn[]>("", mainTableColumns.toArray(new DbMetadataColumn[0])));

			if (dict != null)
			{
				for (Map.Entry<String, ArrayList<DbMetadataColumn>> item : dict.entrySet()){
					result.add(new Tuple<String, DbMetadataColumn[]>(item.getKey(), item.getValue().toArray(new DbMetadataColumn[0])));
				}
			}

			// Only results built for the cache are stored; uncached calls return their own list.
			if (useCache)
			{
				_columnsByTableGroupCache = result;
			}
			else
			{
				ret = result;
			}
		}


		if (useCache)
		{
			return _columnsByTableGroupCache;
		}
		else
		{
			return ret;
		}
	}

	private List<String> sortColumns;
	/**
	 * Created on first access and returned as the live list, so callers add sort columns to it
	 * directly.
	 */
	public List<String> getSortColumns() {
		if(sortColumns == null) {
			sortColumns = new ArrayList<>();
		}
		return sortColumns;
	}

	//暂存全局索引的字段
	private Map<String, ISimpleProperty> fullIndexProperties;
	/**
	 * Created empty on first access; callers fill the returned map in place.
	 */
	public Map<String, ISimpleProperty> getFullIndexProperties(){
		if(fullIndexProperties == null){
			fullIndexProperties = new HashMap<>(0);
		}
		return fullIndexProperties;
	}

	private String fullIndexName;
	public String getFullIndexName() {
		return fullIndexName;
	}
	public void setFullIndexName(String fullIndexName) {
		this.fullIndexName = fullIndexName;
	}

	private String billNo;
	public String getBillNo() {
		return billNo;
	}
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	private boolean locale = false;
	public boolean isLocale() {
		return locale;
	}
	public void setLocale(boolean locale) {
		this.locale = locale;
	}

	private DbMetadataColumn localeColumn;
	public DbMetadataColumn getLocaleColumn() {
		return localeColumn;
	}
	public void setLocaleColumn(DbMetadataColumn localeColumn) {
		this.localeColumn = localeColumn;
	}

	public void setDataEntityTypeMap(DataEntityTypeMap dataEntityTypeMap) {
		this.dataEntityTypeMap = dataEntityTypeMap;
	}
	public DataEntityTypeMap getDataEntityTypeMap() {
		return this.dataEntityTypeMap;
	}
	/**
	 * The conditions short-circuit, so the DataEntityTypeMap is read only when a grandparent
	 * relation exists, and it must then be non-null.
	 */
	public boolean isSubEntry(){
		// a sub entry's parent table itself has a parent, and its entity type is an entry type
		if(parentRelation != null && parentRelation.getParentTable().getParentRelation() != null && this.getDataEntityTypeMap().getDataEntityType() instanceof IEntryType){
			return true;
		}
		return false;
	}


	@Override
	public String toString(){
		return this.getName();
	}
	/**
	 * Each filter property appends to the builder and returns the builder to use next, with
	 * colAliasGenner passed through for column aliases. This returns null when there is no map, no
	 * filter properties, or nothing was appended.
	 */
	public SqlBuilder getReadFilter( Function<String,String> colAliasGenner){
		DataEntityTypeMap entityTypeMap = this.getDataEntityTypeMap();
		if(entityTypeMap != null && entityTypeMap.getDbFilterProperties() != null && !entityTypeMap.getDbFilterProperties().isEmpty()){
			SqlBuilder builder = new SqlBuilder();
			for(IFilterProperty property : entityTypeMap.getDbFilterProperties()){
				builder = property.appendFilterSql(colAliasGenner,builder);
			}
			// An empty builder becomes null, so callers can check for null instead of an empty
			// filter.
			if(builder.isEmpty()){
				return null;
			}
			return builder;
		}
		return null;
	}
}
