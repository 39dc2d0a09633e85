package kd.bos.dataentity.metadata.database;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Represents a relation object used in database schema.
 */
@ScriptDeprecated
@SdkPublic
public class DbMetadataRelation extends DbMetadataBase
{
	/**
	 * Gets the child table column.
	 */
	private DbMetadataColumn childColumn;
	/**
	 * Neither setter checks the other value or registers the relation in any collection.
	 */
	public final DbMetadataColumn getChildColumn()
	{
		return childColumn;
	}
	public final void setChildColumn(DbMetadataColumn value)
	{
		childColumn = value;
	}

	/**
	 * Gets the parent table object.
	 */
	private DbMetadataTable parentTable;
	public final DbMetadataTable getParentTable()
	{
		return parentTable;
	}
	public final void setParentTable(DbMetadataTable value)
	{
		parentTable = value;
	}
}
