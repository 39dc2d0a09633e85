/*
 * Rebuilds entity objects from a serialized form in which each entity is a positional list of
 * values, indexed by property ordinal. The public readObject and readCollection methods open a
 * trace span. The map overload first reads header entries from the top-level map: shared reference
 * rows, a state flag, encrypted field names and an encrypt version. Each call then builds one
 * PropertyMap per property and applies them all to a fresh instance between beginInit and endInit.
 * Complex properties are resolved by id against the shared reference rows and cached per type.
 * Header flags set by one call stay on the reader and affect its later calls.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;

import org.apache.commons.beanutils.ConvertUtils;

@SuppressWarnings({ "rawtypes", "unchecked" })
class DataEntitySerializerReader {

	private static final String TYPE_NAME = "DataEntitySerializer";

	private static final String METHOD_READOBJECT = "readObject";

	private static final String METHOD_READCOLLECTION = "readCollection";

	// Cache of complex objects already built, keyed first by extend name and then by the id found
	// in the owning row; it lets repeated ids within one read share one instance.
	private Map<String, Map<Object, Object>> refComplexPropertys = new HashMap<>();

	// Raw reference rows taken from the input's "ref" entry: extend name, then the id as a string,
	// then the positional value list of that referenced object.
	private Map<String, Map<Object, List<Object>>> refComplexPropertyData = new HashMap<>();

	// Serves as the fallback converter for property types with no dedicated converter, and for
	// non-list values of List properties.
	private ObjectMapper mp = new ObjectMapper();

	// Used for date strings longer than 10 characters; noTimeDF below handles strings of at most
	// 10 characters, such as a bare yyyy-MM-dd value.
	private SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private SimpleDateFormat noTimeDF = new SimpleDateFormat("yyyy-MM-dd");

	// Set only when the input carries "ref"; while false, getPropertyMaps builds no maps for
	// complex properties, so they stay unset. Once set it is never cleared on this instance.
	protected boolean includeComplexProperty = false;

	// Forces every row to be read with a trailing state element, whatever its length; set from the
	// input's "state" header.
	protected boolean includeDataEntityState = false;

	protected DataEntityDeserializerOption option;

	// Returns an empty set instead of null, so the contains checks in the mapValue methods need no
	// null test.
	private Set<String> getEncryptFields() {
		Set<String> encryptFields = this.option.getEncryptFields();
		if (encryptFields == null) {
			return Collections.emptySet();
		}
		return encryptFields;
	}

	private void setEncryptVersion(String encryptVersion) {
		this.option.setEncryptVersion(encryptVersion);
	}

	private void setEncryptFields(Set<String> encryptFields) {
		this.option.setEncryptFields(encryptFields);
	}

	public DataEntitySerializerReader() {
		this(null);
	}

	// A null option is replaced by a default one, so later code can call this.option without a
	// null check.
	public DataEntitySerializerReader(DataEntityDeserializerOption option) {
		if (option == null) {
			this.option = new DataEntityDeserializerOption();
		} else {
			this.option = option;
		}
	}

	// Expects "data" to hold the root row. Header entries are read before getPropertyMaps runs
	// because includeComplexProperty decides whether complex maps are built at all.
	public Object readObject(IDataEntityType dt, Map<String, Object> mapObj) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(TYPE_NAME, METHOD_READOBJECT, EntityTraceHint.getHintDisLinkAPM());
			if (span.isRealtime()) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("mapObj", mapObj);
				span.fireEvent(null);
			}
			mp.setDateFormat(DF);
			List<Object> values = (List<Object>) mapObj.get("data");
			Object refDataObj = mapObj.get("ref");
			if (refDataObj != null) {
				// Replacing the cache with an empty map keeps objects built from an earlier
				// reference table from being reused against the new one.
				this.includeComplexProperty = true;
				this.refComplexPropertyData = (Map<String, Map<Object, List<Object>>>) refDataObj;
				this.refComplexPropertys = new HashMap<>();
			}
			Object state = mapObj.get("state");
			// Accepts a Boolean or the text "true"; any other value leaves the flag as it was
			// rather than resetting it to false.
			if (state != null && Boolean.parseBoolean(String.valueOf(state)))
				this.includeDataEntityState = true;
			Object encryptFields = mapObj.get("encryptFields");
			// Only a fastjson JSONArray is read here; other list types and empty arrays leave the
			// option's encrypted field set unchanged.
			if (encryptFields != null && encryptFields instanceof JSONArray) {
				if (!((JSONArray) encryptFields).isEmpty()) {
					Set<String> set = new HashSet<>(6);
					for (int i = 0; i < ((JSONArray) encryptFields).size(); i++) {
						String field = ((JSONArray) encryptFields).getString(i);
						set.add(field);
					}
					setEncryptFields(set);
					if (span.isRealtime()) {
						span.addLocaleTag("encryptFields", encryptFields);
					}
				}
			}
			Object encryptVersionObj = mapObj.get("encryptVersion");
			if (encryptVersionObj != null) {
				setEncryptVersion((String) encryptVersionObj);
			}
			if (span.isRealtime()) {
				span.addLocaleTag("encryptVersion", encryptVersionObj);
			}
			// A missing or non-list "data" entry surfaces here or in the cast above as a
			// RuntimeException, which the catch block tags on the span and rethrows.
			return readObject(dt, values, getPropertyMaps(dt));
		} catch (RuntimeException e) {
			if (span != null) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("mapObj", mapObj);
				span.throwException(e);
			}
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	// Parses no header, so it relies on whatever reference data and flags earlier map-based calls
	// left on this reader.
	public Object readObject(IDataEntityType dt, List<Object> values) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(TYPE_NAME, METHOD_READOBJECT, EntityTraceHint.getHintDisLinkAPM());
			if (span.isRealtime()) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("values", values);
				span.fireEvent(null);
			}
			return readObject(dt, values, getPropertyMaps(dt));
		} catch (RuntimeException e) {
			if (span != null) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("values", values);
				span.throwException(e);
			}
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	// hasState is decided before mapping because the state, when present, is the last element of
	// the row and is not matched by any property map.
	private Object readObject(IDataEntityType currentDataEntityType, List<Object> values, List<PropertyMap> propMaps) {
		boolean hasState = isHasState(currentDataEntityType, values);
		Object obj = currentDataEntityType.createInstance();
		// beginInit and endInit bracket both the property assignments and the state restore, so
		// the instance sees the full load as one initialization.
		if (ISupportInitialize.class.isInstance(obj))
			((ISupportInitialize) obj).beginInit();
		for (PropertyMap p : propMaps) {
			p.mapValue(obj, values);
		}
		if (hasState && obj instanceof DataEntityBase) {
			Map<String, Object> state = (Map<String, Object>) values.get(values.size() - 1);
			if (state != null) {
				DataEntityBase dataEntityBase = (DataEntityBase) obj;
				setState(dataEntityBase.getDataEntityState(), state);
			}
		}
		if (ISupportInitialize.class.isInstance(obj))
			((ISupportInitialize) obj).endInit();
		return obj;
	}

	// Without either flag, state is detected by length. For example, a type with 5 properties and
	// a row of 6 values is treated as carrying state in element 5.
	protected boolean isHasState(IDataEntityType currentDataEntityType, List<Object> values) {
		boolean hasState = includeDataEntityState || option.isIncludeDataEntityState();
		if (!hasState)
			hasState = values.size() == currentDataEntityType.getProperties().size() + 1;
		return hasState;
	}

	// Property maps are built once and shared by every row. Rows are appended to the caller's
	// list, and that same list is returned.
	public List<DynamicObject> readCollection(List<DynamicObject> tCollecion, List<List<Object>> objs,
			IDataEntityType dt) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(TYPE_NAME, METHOD_READCOLLECTION, EntityTraceHint.getHintDisLinkAPM());
			if (span.isRealtime()) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("objs", objs);
				span.fireEvent(null);
			}
			List<PropertyMap> propertyMaps = getPropertyMaps(dt);
			for (List<Object> vs : objs) {
				tCollecion.add((DynamicObject) readObject(dt, vs, propertyMaps));
			}
			return tCollecion;
		} catch (RuntimeException e) {
			if (span != null) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("objs", objs);
				span.throwException(e);
			}
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * 还原dataEntityState
	 */
	private void setState(DataEntityState state, Map<String, Object> doc) {
		if (doc == null)
			return;
		// A missing key becomes the text "null", which parses as false, so fromDatabase is always
		// set, even when absent.
		boolean fromDatabase = Boolean.parseBoolean(String.valueOf(doc.get("isfromdb")));
		state.setFromDatabase(fromDatabase);

		Object value = doc.get("rmitems");
		if (value != null) {
			state.setRemovedItems(Boolean.parseBoolean(value.toString()));
		}

		Object instanceId = doc.get("instanceid");
		if (instanceId != null) {
			state.setInstanceId(Long.parseLong(String.valueOf(instanceId)));
		}

		Map<String, Object> pksnapshots = (Map<String, Object>) doc.get("pksnapshots");
		if (pksnapshots != null) {
			// 从原始数据中还原为PkSnapshotSet
			state.setPkSnapshotSet(fromPkSnapshotSet(pksnapshots));
		}

		// Each element is widened to long; for example, an Integer 7 read from JSON becomes 7L.
		// The Long and Number branches cover values already parsed as larger types.
		List<Object> bizChangedList = (List<Object>) doc.get("bizchanged");
		if (bizChangedList != null) {
			long[] bizChangeds = new long[bizChangedList.size()];
			for (int i = 0; i < bizChangedList.size(); i++) {
				Object v = bizChangedList.get(i);
				if (v instanceof Integer) {
					bizChangeds[i] = ((Integer) v).longValue();
				} else if (v instanceof Long) {
					bizChangeds[i] = (long) v;
				} else if (v instanceof Number) {
					bizChangeds[i] = ((Number) v).longValue();
				} else {
					bizChangeds[i] = (long) v;
				}
			}
			state.setBizChangeFlags(bizChangeds);
		}

		List<Object> dirtyList = (List<Object>) doc.get("dirtyprops");
		if (dirtyList != null) {
			long[] dirtyprops = new long[dirtyList.size()];
			for (int i = 0; i < dirtyList.size(); i++) {
				Object v = dirtyList.get(i);
				if (v instanceof Integer) {
					dirtyprops[i] = ((Integer) v).longValue();
				} else if (v instanceof Long) {
					dirtyprops[i] = (long) v;
				} else if (v instanceof Number) {
					dirtyprops[i] = ((Number) v).longValue();
				} else {
					dirtyprops[i] = (long) v;
				}
			}
			state.setDirtyFlags(dirtyprops);
		}

		// Each table key maps to a nested map that fromEntryInfo turns into an EntryInfo; the
		// result replaces the state's entry infos.
		Map<String, Map<String, Object>> mapEntryInfos = (Map<String, Map<String, Object>>) doc.get("entryinfos");
		if (mapEntryInfos != null) {
			Map<String, EntryInfo> entryInfos = new HashMap<>(mapEntryInfos.size());
			for (Entry<String, Map<String, Object>> mapEntry : mapEntryInfos.entrySet()) {
				entryInfos.put(mapEntry.getKey(), fromEntryInfo(mapEntry.getValue()));
			}
			state.setEntryInfos(entryInfos);
		}

		// The map is stored as given, without copying or converting its values.
		Map<String, Boolean> cacheState = (Map<String, Boolean>) doc.get("cachestate");
		if (cacheState != null) {
			state.setCacheState(cacheState);
		}
	}

	// Each map entry is a table name mapped to a list: element 0 holds the oids, and an optional
	// element 1 holds the opids. Integer ids are widened to Long, and other id types are kept as
	// they are. A null or empty map yields null, which setState still passes on.
	private PkSnapshotSet fromPkSnapshotSet(Map<String, Object> doc) {
		if (doc == null || doc.isEmpty())
			return null;
		PkSnapshotSet set = new PkSnapshotSet();
		set.Snapshots = new ArrayList<>(doc.size());
		for (Entry<String, Object> table : doc.entrySet()) {
			PkSnapshot snap = new PkSnapshot();
			snap.TableName = table.getKey();
			List<?> pkarray = (List<?>) table.getValue();
			List<?> oids = (List<?>) pkarray.get(0);
			if (oids != null) {
				snap.Oids = new Object[oids.size()];
				for (int i = 0; i < snap.Oids.length; i++) {
					Object v = oids.get(i);
					if (v instanceof Integer) {
						snap.Oids[i] = ((Integer) v).longValue();
					} else {
						snap.Oids[i] = v;
					}
				}
			}
			if (pkarray.size() > 1) {
				List<?> opids = (List<?>) pkarray.get(1);
				snap.Opids = new Object[opids.size()];
				for (int i = 0; i < snap.Opids.length; i++) {
					Object v = opids.get(i);
					if (v instanceof Integer) {
						snap.Opids[i] = ((Integer) v).longValue();
					} else {
						snap.Opids[i] = v;
					}
				}
			}
			set.Snapshots.add(snap);
		}

		return set;
	}

	// 从原始数据中还原为EntryInfo
	private EntryInfo fromEntryInfo(Map<String, Object> doc) {
		EntryInfo info = new EntryInfo();

		Integer rowCount = (Integer) doc.get("rowCount");
		if (rowCount != null) {
			info.setRowCount(rowCount);
		}
		Integer startRowIndex = (Integer) doc.get("startRowIndex");
		if (startRowIndex != null) {
			info.setStartRowIndex(startRowIndex);
		}

		Integer pageSize = (Integer) doc.get("pageSize");
		if (pageSize != null) {
			info.setPageSize(pageSize);
		}

		// The summary map, pk list and currency info are stored as parsed, without checking their
		// element types.
		Map<String, BigDecimal> dbSummaryMap = (Map<String, BigDecimal>) doc.get("dbSummaryMap");
		if (dbSummaryMap != null) {
			info.setDbSummaryMap(dbSummaryMap);
		}

		List<Object> cachePkids = (List<Object>) doc.get("cachePkids");
		if (cachePkids != null) {
			info.setCachePkids(cachePkids);
		}

		Map<String, List<String>> currencyCountInfo = (Map<String, List<String>>) doc.get("currencyCountInfo");
		if (currencyCountInfo != null) {
			info.setCurrencyCountInfo(currencyCountInfo);
		}

		return info;
	}

	// Order of the instanceof checks matters: locale properties are tested before simple ones.
	// Properties matching no branch get no map. A complex property reads its id from the column of
	// its ref id property when that property exists; otherwise it reads from its own ordinal.
	protected List<PropertyMap> getPropertyMaps(IDataEntityType dt) {
		List<PropertyMap> propMaps = new ArrayList<>();
		for (IDataEntityProperty p : dt.getProperties()) {
			if (p instanceof ILocaleProperty) {
				GLangLocalePropertyMap prop = new GLangLocalePropertyMap(p.getOrdinal(), (ILocaleProperty) p);
				propMaps.add(prop);
			} else if (p instanceof ISimpleProperty) {
				SimplePropertyMap prop = new SimplePropertyMap(p.getOrdinal(), p);
				propMaps.add(prop);
			} else if (p instanceof IComplexProperty && this.includeComplexProperty) {
				IComplexProperty cmp = (IComplexProperty) p;
				int index = p.getOrdinal();
				if (!StringUtils.isBlank(cmp.getRefIdPropName())) {
					RefObject<IDataEntityProperty> ref_property = new RefObject<IDataEntityProperty>(null);
					if (dt.getProperties().tryGetValue(cmp.getRefIdPropName(), ref_property)) {
						index = ref_property.argvalue.getOrdinal();
					}
				}
				ComplexPropertyMap prop = new ComplexPropertyMap(index, cmp);
				propMaps.add(prop);
			} else if (p instanceof ICollectionProperty) {
				CollectionPropertyMap prop = new CollectionPropertyMap(p.getOrdinal(), (ICollectionProperty) p);
				propMaps.add(prop);
			}
		}
		return propMaps;
	}

	// Copies one property's value out of a positional row into the target object.
	protected interface PropertyMap {
		void mapValue(Object obj, List<Object> values);
	}

	@FunctionalInterface
	private interface IConverter {
		Object convert(Object value);
	}

	// Maps a multilingual property: a Map value becomes a LocaleString with one item per key, and
	// any other value is passed through to setGlangValue.
	protected class GLangLocalePropertyMap implements PropertyMap {

		private int index;

		private ILocaleProperty prop;

		private IConverter converter;

		public GLangLocalePropertyMap(int ordinal, ILocaleProperty p) {
			this.index = ordinal;
			this.prop = p;
			this.converter = value -> {
				if (value instanceof Map) {
					Map<String, String> mapval = (Map<String, String>) value;
					LocaleString val = new LocaleString();
					for (Entry<String, String> o : mapval.entrySet()) {
						val.setItem(o.getKey(), o.getValue());
					}
					value = val;
				}
				return value;
			};
		}

		@Override
		public void mapValue(Object obj, List<Object> values) {
			// A null cell is skipped, so the property keeps the value it had after createInstance.
			Object value = values.get(index);
			if (value == null) {
				return;
			}
			// Encrypted values are decoded before conversion, so the converter sees the decoded
			// text.
			if (getEncryptFields().contains(((IDataEntityProperty) prop).getName())) {
				value = decode(String.valueOf(value));
			}
			value = converter.convert(value);
			prop.setGlangValue(obj, value);
		}

	}

	protected class SimplePropertyMap implements PropertyMap {

		private int index;

		private IDataEntityProperty prop;

		private IConverter converter;

		public SimplePropertyMap(int ordinal, IDataEntityProperty p) {
			this.index = ordinal;
			this.prop = p;
			this.converter = getConverter(prop.getPropertyType());
		}

		/**
		 * Types are compared by exact class. A Boolean wrapper, for example, is not matched by the
		 * boolean branch and falls through to the Jackson conversion at the end.
		 */
		private IConverter getConverter(Class<?> typeCls) {
			if (typeCls == long.class || typeCls == Long.class) {
				return getLongConverter();
			} else if (typeCls == String.class) {
				return value -> value;
			} else if (typeCls == Date.class) {
				return getDateConverter();
			} else if (typeCls == int.class || typeCls == Integer.class) {
				return getIntConverter();
			} else if (typeCls == BigDecimal.class) {
				return getBigDecimalConverter();
			} else if (typeCls == boolean.class) {
				return getBooleanConverter();
			} else if (typeCls == List.class) {
				return getListConverter();
			} else if (typeCls == ILocaleString.class) {
				return getLocaleStringConverter();
			} else if (Enum.class.isAssignableFrom(typeCls)) {
				return getEnumConverter(typeCls);
			} else {
				return value -> mp.convertValue(value, typeCls);
			}
		}

		private IConverter getEnumConverter(Class<?> typeCls) {
			// The cell must be a String holding the constant's name; Enum.valueOf rejects unknown
			// names.
			return value -> Enum.valueOf((Class<? extends Enum>) typeCls, (String) value);
		}

		private IConverter getLocaleStringConverter() {
			return value -> {
				if (value instanceof Map) {
					Map<String, String> mapval = (Map<String, String>) value;
					LocaleString val = new LocaleString();
					for (Entry<String, String> o : mapval.entrySet()) {
						val.setItem(o.getKey(), o.getValue());
					}
					value = val;
				}
				return value;
			};
		}

		/**
		 * A Long is read as epoch milliseconds and a String is parsed by its length; any other
		 * type is passed through as is.
		 */
		private IConverter getDateConverter() {
			return value -> {
				if (value instanceof Long) {
					value = new Date((Long) value);
				} else if (value instanceof String) {
					String s = (String) value;
					try {
						if (s.length() <= 10) {
							value = noTimeDF.parse(s);
						} else {
							value = DF.parse(s);
						}
					} catch (ParseException e) {
						// A ParseException is rethrown as IllegalArgumentException with the
						// property name and the bad value in a localized message.
						throw new IllegalArgumentException(
								String.format(ResManager.loadKDString("属性%1$s日期格式不正确：%2$s", "DataEntitySerializerReader_0", "bos-dataentity"), prop.getName(), value), e);
					}
				}
				return value;
			};
		}

		private IConverter getLongConverter() {
			return value -> {
				// Integer cells are widened to Long. The value is never null here because mapValue
				// returns early on null.
				if (value.getClass() == Integer.class) {
					value = ((Integer) value).longValue();
				}
				return value;
			};
		}

		/**
		 * A Double goes through its text form, so 0.1 becomes BigDecimal 0.1 rather than the exact
		 * binary expansion that new BigDecimal(double) would give.
		 */
		private IConverter getBigDecimalConverter() {
			return value -> {
				if (value.getClass() == String.class) {
					value = new BigDecimal((String) value);
				} else if (value.getClass() == Integer.class) {
					value = new BigDecimal((Integer) value);
				} else if (value.getClass() == Long.class) {
					value = new BigDecimal((Long) value);
				} else if (value.getClass() == Double.class) {
					value = new BigDecimal(value.toString());
				}
				return value;
			};
		}

		/**
		 * Int and boolean cells are already the right type after JSON parsing, so both converters
		 * return the value unchanged.
		 */
		private IConverter getIntConverter() {
			return value -> {
				return value;
			};
		}

		private IConverter getBooleanConverter() {
			return value -> value;
		}

		private IConverter getListConverter() {
			return value -> {
				// Any value that is not already a List is converted by Jackson.
				if (!List.class.isAssignableFrom(value.getClass())) {
					value = mp.convertValue(value, List.class);
				}
				return value;
			};
		}

		@Override
		public void mapValue(Object obj, List<Object> values) {
			Object value = values.get(index);
			if (value == null) {
				return;
			}
			// An encrypted Date field decodes to epoch milliseconds as text. That text is parsed
			// to a long so the date converter then builds a Date. An empty decoded string stays a
			// string.
			if (getEncryptFields().contains(prop.getName())) {
				String val = decode(String.valueOf(value));
				if (StringUtils.isNotEmpty(val) && Date.class.isAssignableFrom(this.prop.getPropertyType())) {
					value = Long.parseLong(val);
				} else {
					value = val;
				}
			}
			value = converter.convert(value);
			prop.setValueFast(obj, value);
		}

	}

	// Appends rebuilt rows to the collection already held by the object, so the instance created
	// by createInstance must expose a non-null list.
	protected class CollectionPropertyMap implements PropertyMap {

		private int index;

		private ICollectionProperty prop;

		public CollectionPropertyMap(int ordinal, ICollectionProperty p) {
			this.index = ordinal;
			this.prop = p;
		}

		@Override
		public void mapValue(Object obj, List<Object> values) {
			List<List<Object>> objs = (List<List<Object>>) values.get(index);
			if (objs == null) {
				return;
			}
			List<Object> tobjs = (List<Object>) prop.getValue(obj);
			IDataEntityType dt = prop.getItemType();
			for (List<Object> vs : objs) {
				// Each nested row is read recursively with freshly built property maps, so nested
				// entries can carry their own state and complex references.
				tobjs.add(readObject(dt, vs, getPropertyMaps(dt)));
			}
		}

	}

	// Dynamic types are keyed by their extend name, other types by their plain name. This key
	// selects both the cache bucket and the reference table.
	private String getExtendName(IDataEntityType dt) {
		if (dt instanceof DynamicObjectType) {
			return ((DynamicObjectType) dt).getExtendName();
		}
		return dt.getName();
	}

	// Resolves a reference property from an id cell to a full object, using the shared reference
	// rows and the per-type cache.
	protected class ComplexPropertyMap implements PropertyMap {

		private int index;

		private IComplexProperty prop;

		public ComplexPropertyMap(int ordinal, IComplexProperty p) {
			this.index = ordinal;
			this.prop = p;
		}

		@Override
		public void mapValue(Object obj, List<Object> values) {
			Object id = values.get(index);
			if (id == null) {
				return;
			}
			Object cmpObj = null;
			String extendName = getExtendName(prop.getComplexType());
			// A cache hit reuses the object, so every row citing the same id gets the same
			// instance. A null result is stored too, but a later lookup treats it as a miss and
			// reads it again.
			Map<Object, Object> refObjs = refComplexPropertys.get(extendName);
			if (refObjs == null) {
				refObjs = new HashMap<Object, Object>();
				cmpObj = readComplexObject(id, extendName);
				refObjs.put(id, cmpObj);
				refComplexPropertys.put(extendName, refObjs);
			} else {
				Object o = refObjs.get(id);
				if (o == null) {
					cmpObj = readComplexObject(id, extendName);
					refObjs.put(id, cmpObj);
				} else {
					cmpObj = o;
				}
			}
			prop.setValue(obj, cmpObj);
		}

		private Object readComplexObject(Object id, String extendName) {
			// Reference tables are keyed by string because JSON object keys are strings. For
			// example, a Long id 1001 is looked up as "1001".
			Map<Object, List<Object>> refObjData = refComplexPropertyData.get(extendName);
			if (refObjData != null) {
				List<Object> refValues = refObjData.get(ConvertUtils.convert(id, String.class));
				return readObject(prop.getComplexType(), refValues, getPropertyMaps(prop.getComplexType()));
			}
			return null;
		}
	}

	/**
	 * 解码
	 */
	private String decode(String str) {
		// Delegates to Encrypters.decode; the encrypt version set from the header lives on the
		// option object and is not passed here.
		return Encrypters.decode(str);
	}

}
