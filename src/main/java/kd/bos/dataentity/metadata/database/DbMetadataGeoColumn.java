/*
 * A column stored as a geographic point built from two other columns of the same table. The
 * placeholder takes two parameters in SRID 4326, and addSqlParameter supplies them longitude
 * first, then latitude. geoPointPorp and the table's DataEntityTypeMap must be set first.
 */
package kd.bos.dataentity.metadata.database;

import java.util.List;

import kd.bos.dataentity.metadata.IGeoPointProperty;
import kd.bos.db.SqlParameter;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class DbMetadataGeoColumn extends DbMetadataColumn {

    @Override
    public String getPlaceholder() {
        return "ST_SETSRID(ST_POINT(?,?),4326)";
    }
    @Override
    public void addSqlParameter(List<SqlParameter> sqlPsList, Object[] row){
        DbMetadataColumn longitudeColumn = getLongitudeColumn();
        DbMetadataColumn latitudeColumn = getLatitudeColumn();

        // Names combine this column's name with a suffix. Types and values come from the source
        // columns, and each value is read from the row at that source column's index.
        sqlPsList.add(new SqlParameter(this.getName() + "lo", longitudeColumn.getDbType(), row[longitudeColumn.getColumnIndex()]));
        sqlPsList.add(new SqlParameter(this.getName() + "lt", latitudeColumn.getDbType(), row[latitudeColumn.getColumnIndex()]));
    }

    private IGeoPointProperty geoPointPorp;

    /**
     * Finds the property map at the longitude property's ordinal and casts it to SimplePropertyMap
     * to reach its column.
     */
    private DbMetadataColumn getLongitudeColumn(){
        int ordinal = geoPointPorp.getLongitudeProperty().getOrdinal();
        SimplePropertyMap spMap = (SimplePropertyMap)getTable().getDataEntityTypeMap().GetPropertyMapByOrdinal(ordinal);
        return spMap.getDbColumn();
    }
    private DbMetadataColumn getLatitudeColumn(){
        int ordinal = geoPointPorp.getLatitudeProperty().getOrdinal();
        SimplePropertyMap spMap = (SimplePropertyMap)getTable().getDataEntityTypeMap().GetPropertyMapByOrdinal(ordinal);
        return spMap.getDbColumn();
    }

    public IGeoPointProperty getGeoPointPorp() {
        return geoPointPorp;
    }

    public void setGeoPointPorp(IGeoPointProperty geoPointPorp) {
        this.geoPointPorp = geoPointPorp;
    }
}
