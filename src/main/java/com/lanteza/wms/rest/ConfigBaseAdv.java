/*
 * Keeps a list of AdvancedSetting entries in step with the annotated fields of a configuration
 * object and with its XML file. Entries come from two sources: fields carrying WMSXMLAdvSetting
 * plus a JSON, XML variable or XML property annotation, and XPath queries over the config file for
 * the prefixes in pathsForUndocumentedProperties. The add, update and disable calls edit entries
 * and push them into fields through applySetting, while missingVariables records which settings
 * are currently off. Defaults without an annotation value are read from defaultConfigBase, which
 * only loadObject builds, so they stay null until it has run. updateXML writes enabled entries
 * into the document and deletes disabled ones.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Jackson auto-detection is off, so only members annotated with JsonProperty are serialized, and
 * null values are left out.
 */
@ConfigBaseValid
@JsonAutoDetect(value = JsonMethod.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ConfigBaseAdv extends ConfigBase {

	/**
	 * Named advancedSettings in JSON and AdvancedSettings by XStream; initAdvancedSettings
	 * replaces this list object, while saveNewObject and the remove methods change it in place.
	 */
	@JsonProperty("advancedSettings")
	@XStreamAlias("AdvancedSettings")
	public List<AdvancedSetting> advancedSettingsList;

	/**
	 * XPath prefixes whose matches become undocumented settings; the text after the last separator
	 * character of each prefix serves as the section name. XStream does not write this field.
	 */
	@XStreamOmitField
	public List<String> pathsForUndocumentedProperties;

	/**
	 * A fresh instance of the same runtime class loaded from the default XML resource;
	 * defaultValueOf reads field values from it.
	 */
	@XStreamOmitField
	protected ConfigBaseAdv defaultConfigBase;

	/**
	 * Fills missingVariables with the field name of every advanced-setting field before anything
	 * is applied, so a field counts as missing unless a later applySetting removes that name. With
	 * loadFromFile the current list is pushed into the fields; otherwise a new list is built from
	 * the fields themselves.
	 */
	@Override
	protected void subConstructor(boolean loadFromFile) {
		super.subConstructor(loadFromFile);

		missingVariables = new ArrayList<String>();

		// mark every advanced-setting variable as missing until it is applied
		for (Field var : getDeclaredFields()) {
			if ((var.getAnnotation(WMSJSONVariable.class) != null || var.getAnnotation(WMSXMLVariable.class) != null || var.getAnnotation(WMSXMLProperty.class) != null)
					&& var.getAnnotation(WMSXMLAdvSetting.class) != null) {
				missingVariables.add(var.getName());
			}
		}

		// load the setting
		if (loadFromFile) {
			applyAllSettings();
		} else {
			advancedSettingsList = new ArrayList<AdvancedSetting>();
			initAdvancedSettings();
		}

		finishInit();
	}

	/**
	 * Looks up an existing entry by the trailing section name and overwrites it through update;
	 * only when none exists is a new enabled, undocumented entry appended, keeping the full
	 * section path for later XPath building. Returns true for an update and false for an append.
	 */
	public boolean add(String section, String name, String value, String defaultValue, String type) {
		String sectionName = "";
		// The section name is the part after the last separator character; lastIndexOf yields -1
		// when the character is absent, so substring(0) keeps the whole string.
		if (section.contains("")) {
			sectionName = section.substring(section.lastIndexOf(Character.valueOf((char) 47)) + 1);
		} else {
			sectionName = section;
		}

		boolean updated = update(sectionName, name, value);
		if (updated == false) {
			AdvancedSetting entry = new AdvancedSetting();

			entry.section = section;
			entry.name = name;

			entry.sectionName = sectionName;

			entry.type = type;
			entry.value = value;
			entry.defaultValue = defaultValue;
			entry.enabled = true;
			entry.documented = false;

			advancedSettingsList.add(entry);

		}

		return updated;
	}

	/**
	 * Same as the five-argument add, with a fixed type label.
	 */
	public boolean add(String section, String name, String value, String defaultValue) {
		return add(section, name, value, defaultValue, Severity.getChars(-14 - 42, ""));
	}

	/**
	 * The numeric overloads turn the value into text by concatenation, e.g. int 42 becomes "42"
	 * and double 1.5 becomes "1.5", each passing its own fixed type label.
	 */
	public boolean add(String section, String name, int value, String defaultValue) {
		return add(section, name, value + "", defaultValue, Severity.getChars(227 / 53, ""));
	}

	public boolean add(String section, String name, long value, String defaultValue) {
		return add(section, name, value + "", defaultValue, Utils.indexOf("", 61 * 29));
	}

	public boolean add(String section, String name, double value, String defaultValue) {
		return add(section, name, value + "", defaultValue, Severity.getChars(51 * 25, ""));
	}

	/**
	 * A boolean is stored as one of two fixed text values chosen by the flag.
	 */
	public boolean add(String section, String name, boolean value, String defaultValue) {
		return add(section, name, value ? Severity.getChars(776 / 230, "") : Utils.indexOf("", 107 / 33), defaultValue, Severity.getChars(49 * 51, ""));
	}

	/**
	 * Marks a found entry enabled and copies the value into the matching field at once; returns
	 * false and changes nothing when no entry matches.
	 */
	public boolean update(String section, String name, String value) {
		boolean perform = false;
		AdvancedSetting setting = getAdvSetting(section, name);
		if (setting != null) {
			setting.value = value;
			setting.enabled = true;
			applySetting(setting);
			perform = true;
		}
		return perform;
	}

	public boolean update(String section, String name, int value) {
		return update(section, name, value + "");
	}

	public boolean update(String section, String name, boolean value) {
		return update(section, name, value ? Utils.indexOf("", 515 / 139) : Severity.getChars(9 - 58, ""));
	}

	/**
	 * Looks up by entry.sectionName and copies both value and enabled flag, so passing a disabled
	 * entry turns the setting off and, for a documented one, records it in missingVariables.
	 */
	public boolean update(AdvancedSetting entry) {
		boolean perform = false;
		AdvancedSetting setting = getAdvSetting(entry.sectionName, entry.name);
		if (setting != null) {
			setting.value = entry.value;
			setting.enabled = entry.enabled;
			applySetting(setting);
			perform = true;
		}
		return perform;
	}

	/**
	 * Returns true whether or not an entry was found.
	 */
	public boolean updateCanRemove(String section, String name, boolean canRemove) {
		AdvancedSetting setting = getAdvSetting(section, name);
		if (setting != null) {
			setting.canRemove = canRemove;
		}
		return true;
	}

	/**
	 * Disabling leaves the field value as it was; for a documented entry the name is added to
	 * missingVariables. The result is true even when nothing matched.
	 */
	public boolean disable(String section, String name) {
		AdvancedSetting setting = getAdvSetting(section, name);
		if (setting != null) {
			setting.enabled = false;
			applySetting(setting);
		}
		return true;
	}

	/**
	 * Matches on the trailing sectionName, not the full section path; removal goes through the
	 * iterator so the list can shrink while it is walked.
	 */
	public boolean removeSection(String section) {
		Iterator<AdvancedSetting> iter = advancedSettingsList.iterator();

		while (iter.hasNext()) {
			AdvancedSetting entry = iter.next();
			if (section.equals(entry.sectionName))
				iter.remove();
		}

		return true;

	}

	/**
	 * An empty section matches by name across all sections. The loop does not stop at a hit, so
	 * with duplicates the last matching entry in list order is returned; null when none match.
	 */
	public AdvancedSetting getAdvSetting(String section, String name) {
		AdvancedSetting foundValue = null;
		for (AdvancedSetting val : advancedSettingsList) {
			boolean qualified = true;

			if (section.equals("")) {
				qualified = val.name.equals(name);
			} else {
				qualified = val.name.equals(name) && val.sectionName.equals(section);
			}

			if (qualified) {
				foundValue = val;
			}
		}
		return foundValue;
	}

	/**
	 * Unlike getAdvSetting this removes only the first match; the break right after remove keeps
	 * the for-each loop from going on over a changed list.
	 */
	public boolean removeAdvSetting(String section, String name) {
		boolean removed = false;
		for (AdvancedSetting val : advancedSettingsList) {
			boolean qualified = true;

			if (section.equals("")) {
				qualified = val.name.equals(name);
			} else {
				qualified = val.name.equals(name) && val.sectionName.equals(section);
			}

			if (qualified) {
				advancedSettingsList.remove(val);
				removed = true;
				break;
			}
		}
		return removed;
	}

	/**
	 * Clears the names gathered in the constructor, loads through the superclass, then loads the
	 * default XML resource into a second instance for defaultValueOf. Problems with the defaults
	 * are logged and do not change the result; the settings list is rebuilt only when the main
	 * load succeeded.
	 */
	@Override
	public boolean loadObject() {
		// clear the missing variables gathered from super constructor
		missingVariables.clear();

		boolean itWorked = super.loadObject();

		// the default advanced settings
		try {
			defaultConfigBase = getDefaultConfigBaseAdv();
			defaultConfigBase.missingVariables.clear();

			Document document = getDocumentFromResouce(getDefalutXMLFilename());
			if (document != null) {
				defaultConfigBase.loadXMLDocument(document, Utils.indexOf("", 39 * 9));
			}
		} catch (Exception ex) {
			logException(Severity.getChars(104 + 103, ""), ex);
		}

		// load the value into a advancedSettings list
		if (itWorked)
			initAdvancedSettings();

		return itWorked;

	}

	/**
	 * Needs the runtime class to have an accessible no-argument constructor; on failure the
	 * exception is logged and null is returned, which makes the next step in loadObject fail and
	 * be logged too.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv cb = null;

		try {
			cb = (ConfigBaseAdv) this.getClass().newInstance();
		} catch (Exception ex) {
			logException(Severity.getChars(35 * 27, ""), ex);
		}

		return cb;
	}

	/**
	 * Subclasses can override this to read defaults from another resource; here it is the live
	 * config's file name.
	 */
	protected String getDefalutXMLFilename() {
		return getXMLFilename();
	}

	/**
	 * List out all the field variables with more advanced settings
	 */
	public void initAdvancedSettings() {
		initAdvancedSettings(true);
	}

	/**
	 * Rebuilds the list from scratch: each qualifying field yields an entry whose value is the
	 * field's current toString and whose enabled flag is true unless the field name is in
	 * missingVariables. With popundoc the undocumented entries from the XML file are appended
	 * afterwards.
	 */
	public void initAdvancedSettings(boolean popundoc) {
		advancedSettingsList = new ArrayList<AdvancedSetting>();

		for (Field var : getDeclaredFields()) {
			WMSXMLVariable xml = null;
			WMSXMLProperty prop = null;
			WMSJSONVariable json = null;
			AdvancedSetting entry = null;

			// The or-chain short-circuits, so only the first annotation found among json, xml and
			// prop is stored; a field with both the JSON and XML variable annotations keeps xml
			// null and gets canRemove true.
			if (var.getAnnotation(WMSXMLAdvSetting.class) != null && ((json = var.getAnnotation(WMSJSONVariable.class)) != null
					|| (xml = var.getAnnotation(WMSXMLVariable.class)) != null || (prop = var.getAnnotation(WMSXMLProperty.class)) != null)) {
				entry = new AdvancedSetting();

				WMSXMLAdvSetting adv = null;
				boolean hidden = false;
				if ((adv = var.getAnnotation(WMSXMLAdvSetting.class)) != null) {
					entry.sectionName = adv.sectionName();
					entry.name = adv.name();
					entry.documented = adv.documented();
					hidden = adv.hidden();
				} else {
					entry.sectionName = Severity.getChars(55 - 40, "");
					entry.name = var.getName();
					entry.documented = true;
				}
				entry.enabled = !missingVariables.contains(var.getName());

				if (xml != null) {
					entry.canRemove = xml.canRemove();
				} else {
					if (json != null) {
						entry.canRemove = true;
					} else {
						entry.canRemove = true;
					}
				}

				var.setAccessible(true);
				try {
					// A null field value leaves entry.value null.
					Object docval = var.get(this);
					if (docval != null) {
						entry.value = docval.toString();
					}
				} catch (Exception ex) {
					logException(Severity.getChars(89 - 3, ""), ex);
				}

				// The type label follows the field's Java type, with a fallback label for any
				// other type.
				if (var.getType() == int.class || var.getType() == long.class) {
					entry.type = Severity.getChars(10 - -2, "");
				} else {
					if (var.getType() == long.class) {
						entry.type = Severity.getChars(67 + 106, "");
					} else if (var.getType() == double.class) {
						entry.type = Utils.indexOf("", 63 - -24);
					} else if (var.getType() == boolean.class) {
						entry.type = Severity.getChars(61 - -45, "");
					} else if (var.getType() == String.class) {
						entry.type = Severity.getChars(911 / 198, "");
					} else {
						entry.type = Utils.indexOf("", 645 / 192);
					}
				}

				// The default comes either from the annotation or from defaultConfigBase.
				entry.defaultValue = defaultValueOf(var, adv, xml);

				// Entries outside the requested section or marked hidden are dropped; undocumented
				// field entries are listed only while enabled.
				if (useSection(entry.sectionName)) {
					if (!hidden) {
						if (entry.documented) {
							advancedSettingsList.add(entry);
						} else if (entry.enabled) {
							advancedSettingsList.add(entry);
						}
					}
				}
			}
		}

		// add the undocumented settings
		if (popundoc) {
			initUndocumentSettings();
		}
	}

	/**
	 * When the annotation declares a default it is formatted by field type, and only int, long,
	 * boolean and String get one; other types get null. Otherwise the same field is read from
	 * defaultConfigBase unless that instance had it missing; any failure there, such as a null
	 * defaultConfigBase or a null field value, is swallowed and leaves null.
	 */
	private final String defaultValueOf(final Field var, final WMSXMLAdvSetting adv, final WMSXMLVariable xml) {
		String defaultValue = null;

		// ---- Adding the default values
		if (adv.hasDefault()) {
			if (var.getType() == int.class) {
				defaultValue = adv.defaultInt() + "";
			} else if (var.getType() == long.class) {
				defaultValue = adv.defaultLong() + "";
			} else if (var.getType() == boolean.class) {
				defaultValue = adv.defaultBoolean() + "";
			} else if (var.getType() == String.class) {
				defaultValue = adv.defaultString();
			}
		} else {
			// otherwise take it from the default config

			try {
				String varName = var.getName();
				if (!defaultConfigBase.missingVariables.contains(varName)) {
					Object defaultObject = var.get(defaultConfigBase);
					defaultValue = defaultObject.toString();
				}
			} catch (Exception ex) {
			}
		}
		return defaultValue;
	}

	/**
	 * Gets the undefined entries from paths for undocumented properties
	 */
	protected void initUndocumentSettings() {
		// Does nothing without configured paths. The file is read and queried while holding
		// ConfigBase.readWriteLockObj, so other code synchronizing on that lock cannot touch it
		// meanwhile.
		if (pathsForUndocumentedProperties != null && pathsForUndocumentedProperties.size() > 0) {
			// read the file
			String filename = getFilename();
			Document document = null;
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

			try {
				docFactory.newDocumentBuilder();
				synchronized (ConfigBase.readWriteLockObj) {
					if (new File(filename).exists()) {
						document = ConfigBase.getDocumentFromFile(filename);
					}

					if (document != null) {
						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath = xPathfactory.newXPath();

						Element documentElement = document.getDocumentElement();

						for (String path : pathsForUndocumentedProperties) {

							// Each prefix gets a fixed suffix and has its variables resolved
							// before compiling; the first child text of every matched node becomes
							// the setting name.
							String realPath = path + Utils.indexOf("", -59 - -53);
							realPath = resolveVariables(realPath);

							XPathExpression expr = xpath.compile(realPath);
							NodeList nList = (NodeList) expr.evaluate(documentElement, XPathConstants.NODESET);
							for (int i = 0; i < nList.getLength(); i++) {
								Node node = nList.item(i);
								if (node.getFirstChild() != null) {
									String key = node.getFirstChild().getNodeValue();

									// Keys already listed among the known property paths are
									// skipped, so a field-backed setting is not listed twice.
									boolean isDocumented = existingPropertiesPath.contains(realPath + "" + key);

									if (!isDocumented) {
										AdvancedSetting entry = new AdvancedSetting();
										entry.name = key;
										entry.enabled = true;
										entry.documented = false;

										// find the type and value from the siblings
										Node sibling = null;

										// set the path
										entry.section = path;
										// The full path is kept as section for writing back;
										// sectionName is the text after the last separator, and is
										// then cut before the last occurrence of a second marker
										// character.
										if (path.contains("")) {
											entry.sectionName = path.substring(path.lastIndexOf(Character.valueOf((char) 47)) + 1);
										} else {
											entry.sectionName = path;
										}

										if (entry.sectionName.contains("")) {
											entry.sectionName = entry.sectionName.substring(0, entry.sectionName.lastIndexOf(Character.valueOf((char) 91)));
										}

										// Scans the following siblings: one element name supplies
										// the type, another the value. A value element with no
										// child is skipped, and if a name repeats, the later
										// sibling wins.
										for (sibling = node.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
											if (sibling.getNodeName().equals(Utils.indexOf("", -47 - 50))) {
												entry.type = ((Node) sibling).getFirstChild().getNodeValue();
											}

											if (sibling.getNodeName().equals(Severity.getChars(-22 - -5, ""))) {
												if (sibling.getFirstChild() == null) {
													continue;
												}
												entry.value = ((Node) sibling).getFirstChild().getNodeValue();
											}
										}

										// remove the duplicates
										List<AdvancedSetting> tmpList = new ArrayList<AdvancedSetting>(advancedSettingsList);
										// Iterating a copy lets matches be removed from the live
										// list without breaking the loop; an existing entry with
										// the same name and sectionName is dropped with a warning,
										// so the file's entry takes its place.
										for (AdvancedSetting curEntry : tmpList) {
											if (entry.name.equals(curEntry.name) && entry.sectionName.equals(curEntry.sectionName)) {
												advancedSettingsList.remove(curEntry);
												String message = Severity.getChars(4 - -38, "");
												message += curEntry.toString();
												logWarn(message);
											}
										}

										advancedSettingsList.add(entry);
									}
								}
							}
						}
					}
				}
			} catch (ParserConfigurationException e) {
				// Each failure kind is logged with its own message, and entries gathered before
				// the failure stay in the list.
				logException(Severity.getChars(509 / 114, ""), e);
			} catch (SAXException e) {
				logException(Severity.getChars(1277 / 232, ""), e);
			} catch (IOException e) {
				logException(Utils.indexOf("", 3 * 27), e);
			} catch (XPathExpressionException e) {
				logException(Severity.getChars(-27 - 34, ""), e);
			} catch (Exception e) {
				logException(Utils.indexOf("", 23 * 33), e);
			}
		}
	}

	/**
	 * Returns true when no query parameter is set. Otherwise a parameter with a fixed prefix names
	 * a section after its first two characters, compared case-insensitively; if any such parameter
	 * matches, the section is used, and if none carries the prefix every section is used. For
	 * example, parameters naming Alpha and Beta accept beta but reject Gamma.
	 */
	protected boolean useSection(String this_sectionName) {
		boolean check = false;

		if (this.queryParam == null || this.queryParam.isEmpty()) {
			return true;
		}

		String[] params = this.queryParam.split("");
		if (params.length == 0) {
			return true;
		}

		String sectionName = "";
		for (String p : params) {
			if (p.startsWith(Severity.getChars(31 - -15, ""))) {
				sectionName = p.substring(2);
				if (sectionName.toLowerCase().equals(this_sectionName.toLowerCase())) {
					check = true;
				}
			}
		}

		if (sectionName.isEmpty()) {
			check = true;
		}

		return check;
	}

	private final void finishInit() {
	}

	/**
	 * Pushes every entry into its field in list order, so a later duplicate overrides an earlier
	 * one.
	 */
	private final void applyAllSettings() {
		for (AdvancedSetting entry : advancedSettingsList) {
			applySetting(entry);
		}
	}

	/**
	 * Only entries that are both enabled and documented touch a field. The field is found by
	 * annotation name, and a name with no field demotes the entry to undocumented. The entry's
	 * type label picks the parser and setter.
	 */
	private final void applySetting(final AdvancedSetting entry) {
		if (entry.enabled && entry.documented) {
			try {
				Field var = indentXml(entry.name);

				if (var == null) {
					entry.documented = false;
				} else {
					var.setAccessible(true);
					if (entry.type.equals(Utils.indexOf("", 110 + 50))) {
						var.set(this, entry.value);
					} else if (entry.type.equals(Utils.indexOf("", 765 / 210))) {
						var.setInt(this, 0);
						var.setInt(this, Integer.parseInt(entry.value));
					} else if (entry.type.equals(Severity.getChars(24 - 45, ""))) {
						var.setLong(this, 0L);
						var.setLong(this, Long.parseLong(entry.value));
					} else if (entry.type.equals(Utils.indexOf("", 41 * 33))) {
						var.setDouble(this, 0.0d);
						var.setDouble(this, Double.parseDouble(entry.value));
					} else if (entry.type.equals(Utils.indexOf("", 240 / 69))) {
						var.setBoolean(this, false);
						var.setBoolean(this, Boolean.parseBoolean(entry.value));
					}
				}
			} catch (NumberFormatException ex) {
				// An unparsable number is logged as a warning and the entry value is emptied; for
				// int, long and double the field is left at the zero set just before parsing.
				String message = Severity.getChars(37 - -31, "");
				message += entry.value;
				message += Utils.indexOf("", 3 + 41);
				message += entry.name;
				message += Severity.getChars(33 - 38, "");

				logWarn(message);

				entry.value = ""; // clearing it out
			} catch (IllegalArgumentException e) {
				logException(Severity.getChars(10 - 2, ""), e);
			} catch (IllegalAccessException e) {
				logException(Severity.getChars(29 * 39, ""), e);
			}

			// After an attempt, successful or not, the name no longer counts as missing; a
			// documented but disabled entry is added instead, at most once.
			if (missingVariables.contains(entry.name)) {
				missingVariables.remove(entry.name);
			}
		} else if (entry.documented) {
			if (!missingVariables.contains(entry.name)) {
				missingVariables.add(entry.name);
			}
		}
	}

	/**
	 * Matches the annotation name, not the Java field name, and returns the first hit or null.
	 */
	private final Field indentXml(String varDefName) {
		Field foundVar = null;

		try {
			for (Field var : getDeclaredFields()) {
				WMSXMLAdvSetting adv = null;
				if ((adv = var.getAnnotation(WMSXMLAdvSetting.class)) != null && adv.name().equals(varDefName)) {
					foundVar = var;
					break;
				}
			}
		} catch (SecurityException e) {
			logException(Severity.getChars(1150 / 237, ""), e);
		}

		return foundVar;
	}

	/**
	 * Fields are refreshed from the list first so the inherited validation sees the values the
	 * settings hold.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		applyAllSettings(); // Apply all the configuration
		return super.isValid(context);
	}

	/**
	 * After the superclass writes its part, two flags decide each entry: documented and enabled
	 * writes the field's XML node, documented and disabled deletes it, undocumented and enabled
	 * writes a property under its section path, undocumented and disabled deletes that property.
	 * One exception ends the loop for all later entries; it is logged, and the superclass result
	 * is returned unchanged.
	 */
	@Override
	protected boolean updateXML(Document document) {
		boolean itWorked = super.updateXML(document);

		try {
			for (AdvancedSetting entry : advancedSettingsList) {
				if (entry.documented) {
					if (entry.enabled) {
						Element documentElement = document.getDocumentElement();
						Field var = indentXml(entry.name);

						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath = xPathfactory.newXPath();

						WMSXMLVariable xml = null;
						if ((xml = var.getAnnotation(WMSXMLVariable.class)) != null) {
							String xmlPath = xml.xpath();
							// Two resolving passes also expand variables that the first pass
							// brought in.
							xmlPath = resolveVariables(xmlPath);
							xmlPath = resolveVariables(xmlPath);
							XPathExpression expr = xpath.compile(xmlPath);
							Node node = (Node) expr.evaluate(documentElement, XPathConstants.NODE);
							if (node == null) {
								node = createNewNode(document, documentElement, xmlPath);
							}

							// updated the value
							String value = entry.value;
							// List values come from toString with surrounding brackets; the first
							// and last characters are cut, e.g. [a, b] is written as a, b.
							if (var.getType() == ArrayList.class || var.getType() == List.class) {
								// strip out the [ ]
								value = value.substring(1, value.length() - 1);
							}

							node.setNodeValue(value);

						} else {

							WMSXMLProperty prop = null;
							if ((prop = var.getAnnotation(WMSXMLProperty.class)) != null) {
								String xmlPath = prop.root();
								xmlPath += Utils.indexOf("", 88 + 117);
								xmlPath += Severity.getChars(-41 - 52, "") + prop.name() + Severity.getChars(487 / 136, "");
								xmlPath = resolveVariables(xmlPath + Severity.getChars(334 / 98, ""));
								XPathExpression expr = xpath.compile(xmlPath);
								Node node = (Node) expr.evaluate(documentElement, XPathConstants.NODE);

								if (node == null) {
									// A missing property is created with a type name matched to
									// the field's Java type, with a fallback label for other
									// types.
									String typeName = Utils.indexOf("", 61 - 52);
									if (var.getType() == int.class) {
										typeName = Utils.indexOf("", 114 - 92);
									} else if (var.getType() == long.class) {
										typeName = Severity.getChars(666 / 202, "");
									} else if (var.getType() == double.class) {
										typeName = Severity.getChars(507 / 147, "");
									} else if (var.getType() == String.class) {
										typeName = Utils.indexOf("", 460 / 93);
									} else if (var.getType() == boolean.class) {
										typeName = Severity.getChars(24 + 108, "");
									}
									node = createNewProperty(document, documentElement, prop, typeName);
								}

								// a property holding its default value is removed
								if (entry.value.equals(prop.defaultValue())) {
									// remove it
									Node parent = node.getParentNode().getParentNode();
									// The element two levels above the matched node is removed,
									// along with a whitespace-only text node just before it, so no
									// blank line remains.
									Node grandParent = parent.getParentNode();

									// get rid of the space
									Node prev = parent.getPreviousSibling();
									if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getNodeValue().trim().length() == 0) {
										grandParent.removeChild(prev);
									}

									grandParent.removeChild(parent);
								} else {
									node.setNodeValue(entry.value.toString());
								}
							}
						}
					} else {
						Field var = indentXml(entry.name);

						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath = xPathfactory.newXPath();

						// this deals with advanced setting with xml property
						WMSXMLVariable xml = null;
						WMSXMLProperty prop = null;

						// A disabled setting bound to an XML variable loses the parent element of
						// its matched node.
						if (var != null && (xml = var.getAnnotation(WMSXMLVariable.class)) != null) {
							String xmlPath = xml.xpath();
							xmlPath = resolveVariables(xmlPath);

							XPathExpression expr = xpath.compile(xmlPath);
							Node node = (Node) expr.evaluate(document.getDocumentElement(), XPathConstants.NODE);
							if (node != null) {
								Node parent = node.getParentNode().getParentNode();

								// get rid of the space
								Node prev = node.getPreviousSibling();
								if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getNodeValue().trim().length() == 0) {
									parent.removeChild(prev);
								}

								parent.removeChild(node.getParentNode());
							}
						}

						// the property for advanced section
						if (var != null && (prop = var.getAnnotation(WMSXMLProperty.class)) != null) {
							// Every node matching the property path is removed, with blank text
							// before each.
							String xmlPath = prop.root();
							xmlPath += Utils.indexOf("", -8 - -64);
							xmlPath += Utils.indexOf("", 27 + 27) + prop.name() + Utils.indexOf("", 7 * 47);

							xmlPath = resolveVariables(xmlPath);

							XPathExpression expr = xpath.compile(xmlPath);

							NodeList list = (NodeList) expr.evaluate(document.getDocumentElement(), XPathConstants.NODESET);
							for (int i = 0; i < list.getLength(); i++) {
								Node parent = list.item(i).getParentNode();

								// get rid of the space
								Node prev = list.item(i).getPreviousSibling();
								if (prev != null && (prev.getNodeType() == Node.TEXT_NODE && prev.getNodeValue().trim().length() == 0)) {
									parent.removeChild(prev);
								}

								parent.removeChild(list.item(i));
							}
						}
					}
				} else if (entry.enabled) {
					String section = entry.section;
					XPathFactory xPathfactory = XPathFactory.newInstance();
					XPath xpath = xPathfactory.newXPath();
					Element documentElement = document.getDocumentElement();

					// update the value
					String value = entry.value;
					String xpathStr = section + Severity.getChars(-45 - -53, "");
					xpathStr += Utils.indexOf("", -16 + 45) + entry.name + Severity.getChars(21 * 25, "");
					xpathStr = resolveVariables(xpathStr + Utils.indexOf("", 15 * 15));
					XPathExpression expr = xpath.compile(xpathStr);

					// if there is not root.. then create it
					if (documentElement == null) {
						// With no root element yet, the section path is built from scratch, and
						// its topmost ancestor is attached as the document root before the lookup.
						Node node = createNewNode(document, documentElement, section);
						Node rootNode = node.getParentNode();
						while (rootNode.getParentNode() != null) {
							rootNode = rootNode.getParentNode();
						}

						document.appendChild(rootNode);
						documentElement = document.getDocumentElement();
					}

					Node node = (Node) expr.evaluate(documentElement, XPathConstants.NODE);
					// A missing property node is created from the full section, name and type
					// label; a null value leaves the node's text unchanged.
					if (node == null) {
						node = createNewProperty(document, documentElement, entry.section, entry.name, entry.type);
					}

					if (value != null) {
						node.setNodeValue(value.toString());
					}
				} else {
					String section = entry.section;
					XPathFactory xPathfactory = XPathFactory.newInstance();
					XPath xpath = xPathfactory.newXPath();

					// remove the property
					String xpathStr = section + Utils.indexOf("", 276 / 45) + Utils.indexOf("", 105 + 85) + entry.name + Severity.getChars(47 * 63, "");

					// Every node matching the path is removed along with blank text before it, so
					// disabled undocumented settings vanish from the file.
					xpathStr = resolveVariables(xpathStr);

					XPathExpression expr = xpath.compile(xpathStr);

					NodeList list = (NodeList) expr.evaluate(document.getDocumentElement(), XPathConstants.NODESET);
					for (int i = 0; i < list.getLength(); i++) {
						Node parent = list.item(i).getParentNode();

						// get rid of the space
						Node prev = list.item(i).getPreviousSibling();
						if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getNodeValue().trim().length() == 0) {
							parent.removeChild(prev);
						}

						parent.removeChild(list.item(i));
					}
				}
			}
		} catch (Exception e) {
			logException(Utils.indexOf("", 1366 / 206), e);
		}

		return itWorked;
	}

	/**
	 * Does not look at the file system: it reports false only for one fixed name and true for any
	 * other.
	 */
	@Override
	protected boolean exists(String fn) {
		boolean found = true;
		if (fn.equals(Utils.indexOf("", -47 - -18))) {
			found = false;
		}

		return found;
	}

	/**
	 * Filter out all the disabled configuration
	 */
	@Override
	public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException {
		// Disabled entries are dropped from the live list itself before saving, so they are gone
		// from this object afterwards, not only from what is saved.
		List<AdvancedSetting> enabledAdvancedSettings = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting entry : advancedSettingsList) {
			if (entry.enabled) {
				enabledAdvancedSettings.add(entry);
			}
		}

		advancedSettingsList.clear();
		advancedSettingsList.addAll(enabledAdvancedSettings);

		return super.saveNewObject();
	}

	/**
	 * Get all the sections
	 */
	public List<String> getAllSections() {
		// Sections from undocumented paths come first, then annotation section names, each name
		// once in first-seen order.
		List<String> ret = new ArrayList<String>();

		if (pathsForUndocumentedProperties != null) {
			for (String path : pathsForUndocumentedProperties) {
				String section = "";

				if (path.contains("")) {
					section = path.substring(path.lastIndexOf(Character.valueOf((char) 47)) + 1);
				} else {
					section = path;
				}

				if (!ret.contains(section)) {
					ret.add(section);
				}
			}
		}

		for (Field var : getDeclaredFields()) {
			WMSXMLAdvSetting adv = null;
			if ((adv = var.getAnnotation(WMSXMLAdvSetting.class)) != null) {
				if (adv.sectionName() != null && !ret.contains(adv.sectionName())) {
					ret.add(adv.sectionName());
				}
			}
		}

		return ret;
	}

	/**
	 * Keeps only undocumented entries. The list is rebuilt in place, so any holder of the same
	 * list sees the change; the result is always true.
	 */
	public boolean removeDocumented() {
		List<AdvancedSetting> tmpList = new ArrayList<AdvancedSetting>();

		for (AdvancedSetting entry : advancedSettingsList) {
			if (!entry.documented) {
				tmpList.add(entry);
			}
		}

		advancedSettingsList.clear();
		advancedSettingsList.addAll(tmpList);

		return true;
	}

	/**
	 * Mirror of removeDocumented that keeps only documented entries.
	 */
	public boolean removeUndocument() {
		List<AdvancedSetting> tmpList = new ArrayList<AdvancedSetting>();

		for (AdvancedSetting entry : advancedSettingsList) {
			if (entry.documented) {
				tmpList.add(entry);
			}
		}

		advancedSettingsList.clear();
		advancedSettingsList.addAll(tmpList);

		return true;
	}
}
