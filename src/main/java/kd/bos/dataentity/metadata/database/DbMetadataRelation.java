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
	private DbMetadataColumn privateChildColumn;
	/**
	 * Neither setter checks the other value or registers the relation in any collection.
	 */
	public final DbMetadataColumn getChildColumn()
	{
		return privateChildColumn;
	}
	public final void setChildColumn(DbMetadataColumn value)
	{
		privateChildColumn = value;
	}

	/**
	 * Gets the parent table object.
	 */
	private DbMetadataTable privateParentTable;
	public final DbMetadataTable getParentTable()
	{
		return privateParentTable;
	}
	public final void setParentTable(DbMetadataTable value)
	{
		privateParentTable = value;
	}
}
