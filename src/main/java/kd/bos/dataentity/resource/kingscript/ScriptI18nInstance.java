/*
 * Data entity for rows of t_meta_scripti18n_ori on route key sys.meta. It holds a script class
 * name, its business app and isv, and the multilingual data with its tag. Column aliases, the
 * primary key flag and JDBC types are declared on the getters, while the setters only assign
 * fields.
 */
package kd.bos.dataentity.resource.kingscript;

import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "t_meta_scripti18n_ori", dbRouteKey = "sys.meta")
public class ScriptI18nInstance {
    private long id;
    private String classname;
    private String bizappid;
    private String isv;
    private String multilingualdata;
    private String multilingualdata_tag;


    /**
     * FID is the BIGINT primary key; as a primitive long it reads as 0 until set.
     */
    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true, dbType = Types.BIGINT)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FCLASSNAME", dbType = Types.VARCHAR)
    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    @SimplePropertyAttribute(alias = "FBIZAPP", dbType = Types.VARCHAR)
    public String getBizappid() {
        return bizappid;
    }

    public void setBizappid(String bizappid) {
        this.bizappid = bizappid;
    }

    @SimplePropertyAttribute(alias = "FISV", dbType = Types.VARCHAR)
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    @SimplePropertyAttribute(alias = "FMULTILINGUALDATA", dbType = Types.VARCHAR)
    public String getMultilingualdata() {
        return multilingualdata;
    }

    public void setMultilingualdata(String multilingualdata) {
        this.multilingualdata = multilingualdata;
    }

    /**
     * Only the tag column is declared NVARCHAR; every other text column here is VARCHAR.
     */
    @SimplePropertyAttribute(alias = "FMULTILINGUALDATA_TAG", dbType = Types.NVARCHAR)
    public String getMultilingualdata_tag() {
        return multilingualdata_tag;
    }

    public void setMultilingualdata_tag(String multilingualdata_tag) {
        this.multilingualdata_tag = multilingualdata_tag;
    }
}
