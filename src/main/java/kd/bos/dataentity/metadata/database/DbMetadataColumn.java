package kd.bos.dataentity.metadata.database;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

import kd.bos.dataentity.entity.AutoSync;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.SqlParameter;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Represents a column object used in database schema.
 */
@ScriptDeprecated
@SdkPublic
public class DbMetadataColumn extends DbMetadataBase
{
	/**
	 * Initializes a new instance of the xref:kd.bos.dataentity.metadata.database.DbMetadataColumn class.
	 */
	public DbMetadataColumn()
	{
	}

	/**
	 * Initializes a new instance of the xref:kd.bos.dataentity.metadata.database.DbMetadataColumn class.
	 *
	 * @param name The object name.
	 */
	public DbMetadataColumn(String name)
	{
		super(name);
	}

	/**
	 * the clr type.
	 */
	private Class<?> _clrType;
	/**
	 * An encrypted column always reports String, whatever type was set. The set type stays in
	 * _clrType and comes back if encryption is turned off.
	 */
	public final Class<?> getClrType()
	{
		if (this.getEncrypt())
		{
			return String.class;
		}
		else
		{
			return _clrType;
		}
	}
	/**
	 * Setting the type also resets the default value to that type's default. The value must not be
	 * null.
	 */
	public final void setClrType(Class<?> value)
	{
		_clrType = value;
		SetDefaultValue(_clrType);
	}

	/**
	 * With enableNull the default becomes null; otherwise it is the type's default.
	 */
	public final void setClrType(Class<?> classType, boolean enableNull)
	{
		_clrType = classType;
		if(enableNull)
		{
			setDefaultValue(null);
		}
		else
		{
			SetDefaultValue(_clrType);
		}
	}

	private Object defaultValue;
	public final Object getDefaultValue()
	{
		return defaultValue;
	}
	private void setDefaultValue(Object value)
	{
		defaultValue = value;
	}

	/**
	 * Defaults by type: String or ILocaleString give " ", byte[] gives null, BigDecimal gives 0,
	 * Integer gives 0, Long gives 0L, boolean gives false, and any other reference type gives
	 * null.
	 */
	private void SetDefaultValue(Class<?> clrType)
	{
		if (clrType.equals(String.class) || clrType.equals(ILocaleString.class)) // String
		{
			// string columns default to a single space instead of an empty string
			setDefaultValue(" ");
		}
		else if (clrType.equals(byte[].class))
		{
			setDefaultValue(null);
		}
		else if (clrType.equals(BigDecimal.class))
		{
			setDefaultValue(new BigDecimal(0));
		}
		else if (clrType.equals(Integer.class))
		{
			setDefaultValue(0);
		}
		else if (clrType.equals(Long.class))
		{
			setDefaultValue(0L);
		}
		else if (clrType.isPrimitive()) // 其他值类型
		{
			if(clrType == boolean.class)
			{
				setDefaultValue(false);
			}
			else
			{
				// Other primitives get 0 converted to their own type, for example 0.0 for double.
				setDefaultValue(ConvertUtils.convert(0, clrType));
			}
		}
		else // 引用类型
		{
			setDefaultValue(null);
		}
	}

	private boolean encrypt;
	/**
	 * Specifies whether the table column is encrypt.
	 * value: Specifies whether the column is encrypt.
	 * <p>
	 *  Default: false
	 */
	public final boolean getEncrypt()
	{
		return encrypt;
	}
	public final void setEncrypt(boolean value)
	{
		encrypt = value;
	}

	private boolean enableNull;
	/**
	 * Specifies whether the property type is nullable.
	 * <p>
	 *  Default: false
	 */
	public final boolean getEnableNull()
	{
		return enableNull;
	}
	public final void setEnableNull(boolean value)
	{
		enableNull = value;
	}

	private int size;
	/**
	 * The maximum length for the column.
	 */
	public final int getSize()
	{
		return size;
	}
	public final void setSize(int value)
	{
		size = value;
	}

	private byte scale;
	/**
	 * The real number of the column.
	 */
	public final byte getScale()
	{
		return scale;
	}
	public final void setScale(byte value)
	{
		scale = value;
	}

	private int dbType;
	/**
	 * An encrypted column always reports the fixed type -16, whatever type was set.
	 */
	public final int getDbType()
	{
		if (this.getEncrypt())
		{
			return Types.LONGNVARCHAR;
		}
		else
		{
			return dbType;
		}
	}
	public final void setDbType(int value)
	{
		dbType = value;
	}

	private boolean nullable;
	public final boolean getIsNullable()
	{
		return nullable;
	}
	public final void setIsNullable(boolean value)
	{
		nullable = value;
	}

	private AutoSync autoSync = AutoSync.Never;
	/**
	 * Specifies whether deploy synchonizes column
	 */
	public final AutoSync getAutoSync()
	{
		return autoSync;
	}
	public final void setAutoSync(AutoSync value)
	{
		autoSync = value;
	}

	private String tableGroup;
	/**
	 * Gets the value from table group.
	 */
	public final String getTableGroup()
	{
		return tableGroup;
	}
	public final void setTableGroup(String value)
	{
		tableGroup = value;
	}

	/**
	 * Belongs to the table.
	 */
	private DbMetadataTable _table;
	public final DbMetadataTable getTable()
	{
		return _table;
	}
	public final void setTable(DbMetadataTable value)
	{
		_table = value;
	}

	/**
	 * The copy takes its type through getClrType and getDbType, so an encrypted source yields a
	 * String column with type -16. Encrypt, enableNull, index and table are not copied, and the
	 * copy belongs to no table until it is added.
	 */
	public final DbMetadataColumn clone(String newName, boolean enableNull)
	{
		DbMetadataColumn copy = new DbMetadataColumn(newName);
		copy.setClrType(this.getClrType(), enableNull);
		copy.setSize(this.getSize());
		copy.setScale(this.getScale());
		copy.setDbType(this.getDbType());
		copy.setIsNullable(this.getIsNullable());
		copy.setAutoSync(this.getAutoSync());
		copy.setTableGroup(this.getTableGroup());
		return copy;
	}

	private int columnIndex;
	/**
	 * Index of the column in its table.
	 */
	public final int getColumnIndex()
	{
		return columnIndex;
	}
	public final void setColumnIndex(int value)
	{
		columnIndex = value;
	}

	@Override
	public String getName(){
		// An encrypted column is named with "_enp" appended, e.g. "fname" becomes "fname_enp".
		// That name is used for lookups by name and for SQL parameter names.
		return this.getEncrypt() ? super.getName() + "_enp" : super.getName() ;
	}

	@Override
	public String toString(){
		return this.getName();
	}

	private boolean isPrivacyCol = false;
	/**
	 * 标识该字段是否是从隐私字段设置中创建的字段
	 * 
	 */
	@Deprecated
	public boolean isPrivacyCol(){
		return this.isPrivacyCol;
	}
	@Deprecated
	public void setPrivacyCol(boolean isPrivacyCol){
		this.isPrivacyCol = isPrivacyCol;
	}

	/**
	 * One parameter per column. Subclasses may return an expression that takes several.
	 */
	public String getPlaceholder(){
		return "?";
	}

	/**
	 * The row is indexed by column index, so its values must follow the table's column order.
	 */
	public void addSqlParameter(List<SqlParameter> sqlPsList, Object[] row){
		sqlPsList.add(new SqlParameter(this.getName(), this.getDbType(), row[this.getColumnIndex()]));
	}
}
