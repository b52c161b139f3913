package com.torneno.ps.automatedversioning.helper;

import com.torneno.ps.automatedversioning.properties.VersionManagerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Adds the uuids of unzipped patch files to the application XML at
 * <repo>/application_files/application/<appUuid>.xml, then rewrites that file in place.
 */
public class UpdateAppXmlHelper {
	
	private static Logger LOG = Logger.getLogger(UpdateAppXmlHelper.class);

	private static final String CHANGED_COMMENT_PREFIX = " versioning change mark ";

	public static void updateApplicationXmlWithPatchContents(String appUuid, List<File> unzippedFileList) throws SAXException, 
	IOException, ParserConfigurationException,
	TransformerFactoryConfigurationError, TransformerException{

		// This is the application file pulled from the Appian server
		final File appXmlFile = new File(VersionManagerProperties.getRepoPath(), "application_files"+File.separator + "application" + File.separator + appUuid + ".xml");

		// A missing application file ends the whole JVM with status 1 instead of throwing to the
		// caller.
		if(!appXmlFile.exists()) {
			LOG.error("Error: " + appXmlFile.getAbsolutePath() + " does not exist. Exiting.");
			System.exit(1);
		}
		// Get the app xml's Document object
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

		// The document is fully parsed into memory before the same file is reopened for writing
		// inside this block.
		try (InputStream appFis = new FileInputStream(appXmlFile)) {
			Document doc = documentBuilder.parse(appFis);

			//build the hashmap of xml elements to look up
			Map<String, Element> elementMap = buildElementMap(doc);
			addEntriesToXml(doc, elementMap, unzippedFileList);
			overwriteXmlFile(doc, appXmlFile);
			LOG.info("Successfully updated " + appUuid + ".xml.");
		}

	}

	/**
	 * The object type is the name of each file's parent folder. Files whose folder matches no
	 * <type> under globalIdMap are skipped.
	 */
	private static void addEntriesToXml(Document doc, Map<String, Element> elementMap, List<File> unzippedFileList) throws UnsupportedEncodingException {
		Element itemElem;//iterate through the unzip list. add to the appxml to be overwritten
		for(File f : unzippedFileList) {
			String appianObjectType = getParentName(f);

			//Skip the folder entry.
			itemElem = elementMap.get(appianObjectType);
			// Null means the folder name matched no item type in the map.
			if(itemElem != null) {
				
				Element uuidsElem = getUuidsElem(itemElem, appianObjectType);
				
				String appianObjectId = getAppianObjectId(f, appianObjectType);
				
				final Element uuidNodeElem = createUuidElement(doc, uuidsElem, appianObjectId);
				
				// Null means the uuid is already listed, so nothing is appended for this file.
				if (uuidNodeElem != null) {
					uuidsElem.appendChild(uuidNodeElem);
					
					//Is this the first time this itemElem will have a uuid to add?
					// Have to add the empty uuidsElem tag if it is the first uuid that is being added
					// or the application's xml files will have malformed xml and app imports will break.
					itemElem = updateItemElem(uuidsElem, itemElem, appianObjectType, appianObjectId);
								
					elementMap.get("globalIdMap").insertBefore(itemElem, itemElem.getNextSibling());
				}
				else {
					LOG.debug("The application xml already contains an entry " + appianObjectId + ". Entry not added.");
				}
			}else {
				LOG.debug(appianObjectType + " is a folder. Skipping.");
			}
		}
	}

	/**
	 * Exits the JVM when the parent folder does not exist on disk.
	 */
	private static String getParentName(File f) {
		if(!f.getParentFile().exists()) {
			LOG.error("Error: " + f.getParentFile().getAbsolutePath() + " does not exist.");
			System.exit(1);
		}
		return f.getParentFile().getName();
	}
	
	/**
	 * Returns the first <uuids> element at any depth below the item; with none, logs and exits.
	 */
	public static Element getUuidsElem(Element itemElem, String appianObjectType) {

		// check if the uuids tag exists already
		if (itemElem.getElementsByTagName("uuids").getLength() == 0) {
			LOG.error("Error: the <uuids> tag in item element for type " + appianObjectType + " is malformed. Exiting.");
			System.exit(1);
		}
		
		return (Element) itemElem.getElementsByTagName("uuids").item(0);
	}
	
	private static String getAppianObjectId(File f, String appianObjectType) throws UnsupportedEncodingException {
		String appianObjectId = "";
		// Datatype file names are URL-decoded whole, extension included.
		if(appianObjectType.equalsIgnoreCase("datatype")) {
			appianObjectId = URLDecoder.decode(f.getName(), "UTF-8");
		}
		else {
			// Other types keep the text before the first dot, e.g. "abc.xml" and "abc.v2.xml" both
			// give "abc". A name with no dot throws StringIndexOutOfBoundsException.
			appianObjectId = f.getName().substring(0, f.getName().indexOf("."));
		}
		
		return appianObjectId;
	}
	
	/**
	 * Returns null for an id already present, so duplicates are never appended.
	 */
	private static Element createUuidElement(Document doc, Element uuidsElem, String appianObjectId) {
		//check if the uuid entry already exists
		Set<String> set = generateExistingUuidsList(uuidsElem);
		if(set.contains(appianObjectId)) {
			return null;
		}
		
		final Element uuidNodeElem = doc.createElement("uuid");
		uuidNodeElem.appendChild(doc.createTextNode(appianObjectId));
		
		return uuidNodeElem;
	}
	
	/**
	 * Called after the new uuid was appended, so uuidsElem already has at least that child.
	 */
	private static Element updateItemElem(Element uuidsElem, Element itemElem, String appianObjectType, String appianObjectId) {
		if(uuidsElem.hasChildNodes()) {
			LOG.debug("Adding first object entry in " + appianObjectType + ". Object information: " + appianObjectId);
			
			itemElem.insertBefore(uuidsElem, uuidsElem.getNextSibling());
		}else {
			LOG.debug("Adding additional entry in " + appianObjectType + ". Object information: " + appianObjectId);
			itemElem.appendChild(uuidsElem);
		}
		
		return itemElem;
	}
	
	/**
	 * Collects the text of every child node of every <uuid> below uuidsElem, e.g. <uuid>abc</uuid>
	 * adds "abc". An empty <uuids> gives an empty set.
	 */
	public static Set<String> generateExistingUuidsList(Element uuidsElem) {
		Set<String> set = new HashSet<>();
		if (!uuidsElem.hasChildNodes()) {
			return set;
		}
		
		NodeList uuidNodeList = uuidsElem.getElementsByTagName("uuid");

		for (int i = 0; i < uuidNodeList.getLength(); i++) {
			Node uuidItem = uuidNodeList.item(i);

			if (uuidItem.hasChildNodes()) {
				NodeList uuidList = uuidItem.getChildNodes();

				for (int j = 0; j < uuidList.getLength(); j++) {
					Node innerUuid = uuidList.item(j);

					set.add(innerUuid.getNodeValue());
				}
			}
		}
		
		return set;
	}
	
	/**
	 * Keys are "globalIdMap" plus each item's <type> text. Items sharing a type keep only the last
	 * one seen.
	 */
	public static Map<String, Element> buildElementMap(Document doc){
		Map<String, Element> elementMap = new HashMap<>();
		elementMap.put("globalIdMap", (Element) doc.getDocumentElement().getElementsByTagName("globalIdMap").item(0));
				
		NodeList itemNodeList = elementMap.get("globalIdMap").getChildNodes();
		
		for(int i = 0; i < itemNodeList.getLength(); i++) {
            Node itemNode = itemNodeList.item(i);
            // Skips whitespace text nodes between items.
            if(itemNode.getNodeType() == Node.ELEMENT_NODE) {
                Element itemElement = (Element) itemNode;
                
                elementMap.put(getTypeName(itemElement), itemElement);
            }
        }
		return elementMap;
	}
	
	private static String getTypeName(Element itemElement) {
		// Throws NullPointerException when an item has no <type> element.
		NodeList itemChildrenList = itemElement.getElementsByTagName("type").item(0).getChildNodes();
        
        Node typeNode = itemChildrenList.item(0);
    
        return typeNode.getNodeValue();
	}
	
	/**
	 * Sets the text of this tool's marker comment before the root element (adding the comment when
	 * the document has none), so that a rewritten file differs from the one it was read from. Each
	 * call writes a new random id, so two calls in a row give different content.
	 */
	public static void updateComment(Document doc) {
		final String text = CHANGED_COMMENT_PREFIX + UUID.randomUUID() + " ";
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.COMMENT_NODE && n.getNodeValue().startsWith(CHANGED_COMMENT_PREFIX)) {
				n.setNodeValue(text);
				return;
			}
		}
		doc.insertBefore(doc.createComment(text), doc.getDocumentElement());
	}

	// this method writes the contents of doc to `file` instance of File
	public static void overwriteXmlFile(Document doc, File appXmlFile) throws TransformerException, IOException {
		Source source = new DOMSource(doc);

		try (FileOutputStream fos = new FileOutputStream(appXmlFile)) {

			// UTF-8, as the XML declaration says and as the file is read back.
			Result result = new StreamResult(new OutputStreamWriter(fos, "UTF-8"));
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Xalan-specific key; nests each indent level by 4 spaces.
			xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			xformer.transform(source, result);
			

		} 
	}
}
