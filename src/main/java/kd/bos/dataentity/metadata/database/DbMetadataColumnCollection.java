/*
 * Keeps each column's owning table and column index in step with its place in the list. Adding
 * detaches a column from any other table, attaches it here and renumbers from the insertion point.
 * Removing detaches it and renumbers the columns that follow. Replacing changes one slot without
 * renumbering, and clearing detaches every column first.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Represents a column collection object used in database schema.
 */
@ScriptDeprecated
@SdkPublic
public class DbMetadataColumnCollection extends DbMetadataCollection<DbMetadataColumn>
{
	private static final long serialVersionUID = 8679040132327949049L;
	private DbMetadataTable _tableSchema;
	/**
	 * Initializes a new instance of the xref:kd.bos.dataentity.metadata.database.DbMetadataColumnCollection class.
	 */
	public DbMetadataColumnCollection(DbMetadataTable tableSchema)
	{
		if (tableSchema == null)
		{
			throw new IllegalArgumentException("tableSchema");
		}
		this._tableSchema = tableSchema;
	}

	/**
	 * Sets each column's index to its list position from start to the end. For example, inserting
	 * at 2 into five columns renumbers positions 2 to 5. A negative start is treated as 0.
	 */
	private void ResetColumnIndex(int start)
	{
		if (start < 0)
		{
			start = 0;
		}
		for (int i = start; i < size(); i++)
		{
			this.get(i).setColumnIndex(i);
		}
	}

	/**
	 * Appends the column at the end, where it gets the next column index.
	 */
	@Override
	public boolean add(DbMetadataColumn item){
		add(size(), item);
		return true;
	}

	@Override
	public void add(int index, DbMetadataColumn item)
	{
		if (item == null)
		{
			throw new IllegalArgumentException("item");
		}

		// A column owned by another table is first removed from that table's collection, which
		// detaches it and renumbers the rest there. Adding a column that already belongs to this
		// table throws instead.
		if (item.getTable() != null)
		{
			if (item.getTable() == _tableSchema)
			{
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("列%1$s已经添加到当前表%2$s，不要重复添加。", "DbMetadataColumnCollection_0", "bos-dataentity"), item.getName(), _tableSchema.getName()));
			}
			item.getTable().getColumns().remove(item);
		}
		super.add(index, item);
		item.setTable(_tableSchema);

		// Every column at or after index has shifted one place, so only those are renumbered.
		ResetColumnIndex(index);
	}

	@Override
	public DbMetadataColumn remove(int index)
	{
		// The column is read before removal so that its table link can be cleared afterwards.
		DbMetadataColumn removeItem = this.get(index);
		DbMetadataColumn col = super.remove(index);

		removeItem.setTable(null);
		ResetColumnIndex(index);

		return col;
	}

	@Override
	public boolean remove(Object item)
	{
		// ArrayList.remove(Object) bypasses remove(int); route it there so the column is detached and the rest renumbered.
		int index = indexOf(item);
		return index >= 0 && remove(index) != null;
	}

	@Override
	public DbMetadataColumn set(int index, DbMetadataColumn item)
	{
		// If the item already belongs to this table, this returns null and leaves the list
		// unchanged. Otherwise the outgoing column is detached and the new one takes its slot's
		// index, so other indexes stay valid.
		if (item.getTable() != null)
		{
			if (item.getTable() == _tableSchema)
			{
				return null;
			}
			item.getTable().getColumns().remove(item);
		}
		DbMetadataColumn removeItem = this.get(index);
		removeItem.setTable(null);
		DbMetadataColumn col = super.set(index, item);
		item.setTable(_tableSchema);
		item.setColumnIndex(index);

		return col;
	}

	@Override
	public void clear(){
		// Each column's table link is cleared before the list is emptied.
		for(DbMetadataColumn item : this){
			item.setTable(null);
		}
		super.clear();
	}
}
