/*
 * Holds one locale's style elements keyed by id; the map is kept as passed, so the caller's later
 * changes show through.
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import org.dom4j.Element;

/**
 * XML样式模板：某一语言下按Id索引的样式节点
 */
public class XMLTemplate {
	private final String localeId;
	private final Map<String, Element> styles;

	public XMLTemplate(String localeId, Map<String, Element> styles) {
		this.localeId = localeId;
		this.styles = styles;
	}

	public String getLocaleId() {
		return localeId;
	}

	public Map<String, Element> getStyles() {
		return styles;
	}
}
