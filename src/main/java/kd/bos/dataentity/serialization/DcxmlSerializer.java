package kd.bos.dataentity.serialization;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * <p>
 * 编写有关数据模型的实体数据的序列化功能
 * </p>
 */
@SdkPublic
public class DcxmlSerializer extends DcSerializer {

    private static final Log logger = LogFactory.getLog(DcxmlSerializer.class);

    private static final String EXCEPTION = "Deserialize.DocumentException";
    private static final String SPAN_TYPE_DCXMLSERIALIZER = "DcxmlSerializer";
    private boolean onlyLocaleVale;
    private boolean _colloctionIgnorePKValue;
    private boolean _needDBIgnore;
    private boolean resetLoacaleValueBy2052;

    public DcxmlSerializer(DcBinder binder) {
        super(binder);
    }

    /**
     * Initializes a new instance of the DcxmlSerializer class.
     * 
     * @param dts
     *            A collection of entity types to be used.
     */
    public DcxmlSerializer(Iterable<IDataEntityType> dts) {
        super(dts);
    }

    public final boolean getOnlyLocaleVale() {
        return this.onlyLocaleVale;
    }

    public final void setOnlyLocaleVale(boolean onlyLocaleVale) {
        this.onlyLocaleVale = onlyLocaleVale;
    }

    public final boolean getColloctionIgnorePKValue() {
        return this._colloctionIgnorePKValue;
    }

    public final void setColloctionIgnorePKValue(boolean value) {
        this._colloctionIgnorePKValue = value;
    }


    public final boolean getNeedDBIgnore() {
        return this._needDBIgnore;
    }

    public final void setNeedDBIgnore(boolean value) {
        this._needDBIgnore = value;
    }

    public final boolean getResetLoacaleValueBy2052() {
        return this.resetLoacaleValueBy2052;
    }

    public final void setResetLoacaleValueBy2052(boolean value) {
        this.resetLoacaleValueBy2052 = value;
    }

    /**
     * 是否为多行显示
     */
    private boolean newlines;
    /**
     * 是否忽略文本去空格
     */
    private boolean ignoreTrimText;

    /**
     * This context is handed to each write worker by reference. Its preserved element names decide
     * which text is written verbatim.
     */
    private DcXMLWriter.XMLWriterContext xmlWriterContext;
    /**
     * 是否缩进
     */
    private boolean indent;

    public boolean isNewlines() {
        return newlines;
    }

    public void setNewlines(boolean newlines) {
        this.newlines = newlines;
    }

    public boolean isIndent() {
        return indent;
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public boolean isIgnoreTrimText() {
        return ignoreTrimText;
    }

    public void setIgnoreTrimText(boolean ignoreTrimText) {
        this.ignoreTrimText = ignoreTrimText;
    }

    public DcXMLWriter.XMLWriterContext getXmlWriterContext() {
        return xmlWriterContext;
    }

    public void setXmlWriterContext(DcXMLWriter.XMLWriterContext xmlWriterContext) {
        this.xmlWriterContext = xmlWriterContext;
    }

    /**
     * Deserializes the XML data corresponding to the location of URL specified.
     *
     * @param url A URL that represents the location of the XML data.
     * @return a deserialized entity
     */
    public final Object deserialize(URL url, Object entity) {
        // The root is read with no entity type. The given entity serves as the base.
        SAXReader reader = getSaxReader();
        try {
            Document doc = reader.read(url);

            return this.readElement(doc.getRootElement(), null, entity);

        } catch (DocumentException e) {
            throw new OrmException(EXCEPTION, e.getMessage(), e);
        }
    }

    /**
     * Deserializes the XML data from file specified.
     *
     * @param file A file that holds the XML data to deserialize.
     * @return a deserialized entity
     */
    public final Object deserialize(File file, Object entity) {
        SAXReader reader = getSaxReader();
        try {
            Document doc = reader.read(file);

            return this.readElement(doc.getRootElement(), null, entity);

        } catch (DocumentException e) {
            throw new OrmException(EXCEPTION, e.getMessage(), e);
        }
    }

    /**
     * Deserializes the xml represented by the DOM object specified.
     *
     * @param doc A DOM object that represents the XML document to deserialize.
     * @return a deserialized entity
     */
    public final Object deserialize(Document doc, Object entity) {
        return this.readElement(doc.getRootElement(), null, entity);
    }

    /**
     * Templates accumulate over the serializer's life, and every one is passed to each read.
     * Adding the same locale id twice keeps both entries, in order.
     */
    private List<XMLTemplate> _styles = new ArrayList<XMLTemplate>();
    private SAXReader saxReader;

    public void addTemplateFromString(String loacleId, String xmlTemplate) {
        SAXReader reader = getSaxReader();
        Reader strReader = new StringReader(xmlTemplate);
        try {
            Map<String, Element> stylesMap = new HashMap<String, Element>();
            Document doc = reader.read(strReader);
            // Only direct children of the root with a non-empty Id are kept. A repeated Id keeps
            // the last element.
            Iterator<Element> it = doc.getRootElement().elementIterator();
            while (it.hasNext()) {
                Element style = it.next();

                String id = style.attributeValue("Id");
                if (StringUtils.isNotEmpty(id)) {
                    stylesMap.put(id, style);
                }
            }

            this._styles.add(new XMLTemplate(loacleId, stylesMap));

        } catch (DocumentException e) {
            throw new OrmException(EXCEPTION, e.getMessage(), e);
        }
    }

    /**
     * One reader is created lazily and reused by every read on this instance. A DOCTYPE
     * declaration makes parsing fail, and external general and parameter entities are not
     * resolved. If a feature cannot be set, the error is only logged and the reader is still
     * cached and returned.
     */
    private SAXReader getSaxReader() {
        if(saxReader == null){
            saxReader = new SAXReader();
            try {
                saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            } catch (SAXException e) {
                logger.error(e.getMessage());
            }
        }
        return saxReader;
    }

    /**
     * Add a template from XML URL specified.<br />
     * for a multiple-language entity, you may add templates to represent for different language.
     * 
     * @param loacleId current loacale id
     * @param xmlTemplate the URL that represents the xml template
     */
    public void addTemplate(String loacleId, URL xmlTemplate) {
        SAXReader reader = getSaxReader();
        try {
            Document doc = reader.read(xmlTemplate);
            addTemplate(loacleId, doc);
        } catch (DocumentException e) {
            throw new OrmException(EXCEPTION, e.getMessage(), e);
        }
    }

    /**
     * Add a template from XML file.<br />
     * for a multiple-language entity, you may add templates to represent for different language.
     * 
     * @param loacleId current loacale id
     * @param xmlTemplate the file that holds the XML.
     */
    public void addTemplate(String loacleId, File xmlTemplate) {
        SAXReader reader = getSaxReader();
        try {
            Document doc = reader.read(xmlTemplate);
            addTemplate(loacleId, doc);
        } catch (DocumentException e) {
            throw new OrmException(EXCEPTION, e.getMessage(), e);
        }
    }

    /**
     * Same Id rule as addTemplateFromString.
     */
    private void addTemplate(String loacleId, Document doc) {
        Map<String, Element> stylesMap = new HashMap<String, Element>();
        Iterator<Element> it = doc.getRootElement().elementIterator();
        while (it.hasNext()) {
            Element style = it.next();

            String id = style.attributeValue("Id");
            if (StringUtils.isNotEmpty(id)) {
                stylesMap.put(id, style);
            }
        }

        this._styles.add(new XMLTemplate(loacleId, stylesMap));
    }

    /**
     * Deserializes the xml represented by the String specified.
     * 
     * @param xml A String that represents the XML document to deserialize.
     * @param entity base entity
     * @return a deserialized entity
     */
    public final Object deserializeFromString(String xml, Object entity) {
        SAXReader reader = getSaxReader();

        Reader strReader = new StringReader(xml);

        EntityTraceSpan span = null;

        try {
            // The xml and base entity are attached to the span only on failure. The span is closed
            // in finally on every path.
            span = EntityTracer.create(SPAN_TYPE_DCXMLSERIALIZER, "deserializeFromString",
                    EntityTraceHint.getHintDisLinkAPM());
            Document doc = reader.read(strReader);

            return this.readElement(doc.getRootElement(), null, entity);
        } catch (DocumentException e) {
            if (span != null) {
                span.addLocaleTag("xml", xml);
                span.addLocaleTag("base", entity);
                span.throwException(e);
            }

            throw new OrmException(EXCEPTION, e.getMessage(), e);
        } catch (RuntimeException e) {
            if (span != null) {
                span.addLocaleTag("xml", xml);
                span.addLocaleTag("base", entity);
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
     * <p>
     * Analyze xml from difference view
     * </p>
     *
     * @param diffxml xml content
     * @param baseentity base entity
     * @param plugin plugin
     * @return differences description
     */
    public final String getDiffDesc(String diffxml, Object baseentity, IDcDescReadPlugin plugin) {
        SAXReader reader = getSaxReader();
        Reader strReader = new StringReader(diffxml);
        try {
            Document doc = reader.read(strReader);
            // Diff descriptions use a separate worker that receives neither the templates nor the
            // locale flags.
            DcxmlDescRead worker = new DcxmlDescRead(this.getBinder(), plugin);
            worker.ReadElement(doc.getRootElement(), null, baseentity);
            return worker.getDesc();
        } catch (DocumentException e) {
            throw new OrmException(EXCEPTION, e.getMessage(), e);
        }
    }

    private Object readElement(Element element, IDataEntityType dt, Object entity) {
        // A fresh worker per call carries the templates and locale options. EndInitialize runs
        // only after the whole tree has been read.
        DcxmlSerializerReadImplement worker = new DcxmlSerializerReadImplement(this.getBinder(),
                _colloctionIgnorePKValue, this.isLocaleValueFull());
        worker.setTemplate(_styles);
        worker.setOnlyLocaleValue(this.getOnlyLocaleVale());
        worker.setResetLoacaleValueBy2052(this.getResetLoacaleValueBy2052());
        Object result = worker.ReadElement(element, dt, entity);
        worker.EndInitialize();
        return result;
    }

    /**
     * Serializes an entity to a String representing a XML fragment.
     *
     * @param currentEntity current entity data
     * @param baseEntity base entity data
     * @return the xml fragment
     */
    public final String serializeToString(Object currentEntity, Object baseEntity) {
        // A new writer is created per call, and indent and newlines are copied here. Later setter
        // calls affect only later serializations.
        DcxmlSerializerWriteImplement xmlWrite = new DcxmlSerializerWriteImplement(getBinder(),
                this.getSerializeComplexProperty(), this.isLocaleValueFull());

        xmlWrite.setIndent(indent);
        xmlWrite.setNewlines(newlines);

        if (ignoreTrimText) {
            xmlWrite.isXmlTrimText = false;
        }
        xmlWrite.xmlWriterContext = xmlWriterContext;
        return xmlWrite.Serialize(null, currentEntity, baseEntity);
    }
}
