/*
 * A dom4j XMLWriter that writes element content verbatim for element names listed in an optional
 * writer context. For such an element that holds only text nodes, the text is joined and written
 * once after entity escaping, skipping the parent's formatting of that content. Elements that
 * contain child elements, or whose names are not listed, are written by the parent's default
 * logic.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class DcXMLWriter extends XMLWriter {

    private DcXMLWriter.XMLWriterContext xmlWriterContext;

    public static class XMLWriterContext {

        /**
         * Names of elements whose text is written as-is; the setter may replace the set, including
         * with null.
         */
        private Set<String> preservedElements = new HashSet<>(10);

        public Set<String> getPreservedElements() {
            return preservedElements;
        }

        public void setPreservedElements(Set<String> preservedElements) {
            this.preservedElements = preservedElements;
        }
    }


    public DcXMLWriter(Writer writer, OutputFormat format) {
        super(writer, format);
    }

    public DcXMLWriter.XMLWriterContext getXmlWriterContext() {
        return xmlWriterContext;
    }

    public void setXmlWriterContext(
            DcXMLWriter.XMLWriterContext xmlWriterContext) {
        this.xmlWriterContext = xmlWriterContext;
    }

    @Override
    protected void writeElementContent(Element element) throws IOException {
        // 如果指定了xml上下文，并指定了某元素需要原样输出到文件，以在读取时原样获取xml内容，此标签下的内容，不能对"\r、\n、\t"等做转义
        String elementName = element.getName();
        // A missing context or a null name set makes every element take the default path.
        if (this.xmlWriterContext != null && this.xmlWriterContext.getPreservedElements() != null
                && this.xmlWriterContext.getPreservedElements().contains(elementName)) {
            // 此标签下，不能有其他标签，但可以有多个文本节点
            StringBuilder buff = new StringBuilder();
            boolean hasOtherNode = false;
            // Text nodes are joined in order; the loop stops at the first node that is not text.
            for (Node node : element.content()) {
                if (!(node instanceof Text)) {
                    hasOtherNode = true;
                    break;
                } else {
                    buff.append(node.getText());
                }
            }

            if (hasOtherNode) {
                // 存在子标签，直接走父类dom4j的默认逻辑
                super.writeElementContent(element);
            } else {
                // 此标签仅存在文本，手动替换html符号后直接输出。
                String text = buff.toString();
                // Escaping goes through the writer's own entity escaping; empty text writes
                // nothing, leaving the element with no content.
                text = escapeElementEntities(text);
                if (text != null && !text.isEmpty()) {
                    writer.write(text);
                }
            }

        } else {
            super.writeElementContent(element);
        }
    }
}
