package com.torneno.ps.plugins.contenttools.pojos;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB binds these fields directly, not the getters and setters, so each field
 * name is its XML element name. propOrder must name every bound field exactly once or building the
 * JAXB context fails. It also fixes the element order: users, inherited users, groups, inherited
 * groups, first for viewer, then editor, then admin, whatever the field declaration order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentSecurityRoleMap", namespace="com:torneno:ps:plugins:contenttools", propOrder = {
    "viewerUsers",
    "viewerInheritedUsers",
    "viewerGroups",
    "viewerInheritedGroups",
    "editorUsers",
    "editorInheritedUsers",
    "editorGroups",
    "editorInheritedGroups",
    "adminUsers",
    "adminInheritedUsers",
    "adminGroups",
    "adminInheritedGroups"
})
public class ContentSecurityRoleMap {

    // required only marks the element as mandatory in a generated schema. Unmarshalling does not
    // reject a missing element, so any of these arrays can be null. Each array entry is written as
    // a repeated element named after the field.
    @XmlElement(required = true)
    protected String[] viewerUsers;
    // Groups are held as numeric Long ids, while users are held as String values.
    @XmlElement(required = true)
    protected Long[] viewerGroups;
    @XmlElement(required = true)
    protected String[] viewerInheritedUsers;
    @XmlElement(required = true)
    protected Long[] viewerInheritedGroups;
    @XmlElement(required = true)
    protected String[] editorUsers;
    @XmlElement(required = true)
    protected Long[] editorGroups;
    @XmlElement(required = true)
    protected String[] editorInheritedUsers;
    @XmlElement(required = true)
    protected Long[] editorInheritedGroups;
    @XmlElement(required = true)
    protected String[] adminUsers;
    @XmlElement(required = true)
    protected Long[] adminGroups;
    @XmlElement(required = true)
    protected String[] adminInheritedUsers;
    @XmlElement(required = true)
    protected Long[] adminInheritedGroups;

    /**
     * @return the viewerUsers
     */
    public String[] getViewerUsers() {
        // The stored array itself is returned, not a copy, so changes made by the caller alter
        // this map. The same holds for every getter below.
        return viewerUsers;
    }

    /**
     * @param viewerUsers the viewerUsers to set
     */
    public void setViewerUsers(String[] viewerUsers) {
        // The caller's array is kept as given, so later changes to it show through here. The same
        // holds for every setter below.
        this.viewerUsers = viewerUsers;
    }

    /**
     * @return the viewerGroups
     */
    public Long[] getViewerGroups() {
        return viewerGroups;
    }

    /**
     * @param viewerGroups the viewerGroups to set
     */
    public void setViewerGroups(Long[] viewerGroups) {
        this.viewerGroups = viewerGroups;
    }

    /**
     * @return the viewerInheritedUsers
     */
    public String[] getViewerInheritedUsers() {
        return viewerInheritedUsers;
    }

    /**
     * @param viewerInheritedUsers the viewerInheritedUsers to set
     */
    public void setViewerInheritedUsers(String[] viewerInheritedUsers) {
        this.viewerInheritedUsers = viewerInheritedUsers;
    }

    /**
     * @return the viewerInheritedGroups
     */
    public Long[] getViewerInheritedGroups() {
        return viewerInheritedGroups;
    }

    /**
     * @param viewerInheritedGroups the viewerInheritedGroups to set
     */
    public void setViewerInheritedGroups(Long[] viewerInheritedGroups) {
        this.viewerInheritedGroups = viewerInheritedGroups;
    }

    /**
     * @return the editorUsers
     */
    public String[] getEditorUsers() {
        return editorUsers;
    }

    /**
     * @param editorUsers the editorUsers to set
     */
    public void setEditorUsers(String[] editorUsers) {
        this.editorUsers = editorUsers;
    }

    /**
     * @return the editorGroups
     */
    public Long[] getEditorGroups() {
        return editorGroups;
    }

    /**
     * @param editorGroups the editorGroups to set
     */
    public void setEditorGroups(Long[] editorGroups) {
        this.editorGroups = editorGroups;
    }

    /**
     * @return the editorInheritedUsers
     */
    public String[] getEditorInheritedUsers() {
        return editorInheritedUsers;
    }

    /**
     * @param editorInheritedUsers the editorInheritedUsers to set
     */
    public void setEditorInheritedUsers(String[] editorInheritedUsers) {
        this.editorInheritedUsers = editorInheritedUsers;
    }

    /**
     * @return the editorInheritedGroups
     */
    public Long[] getEditorInheritedGroups() {
        return editorInheritedGroups;
    }

    /**
     * @param editorInheritedGroups the editorInheritedGroups to set
     */
    public void setEditorInheritedGroups(Long[] editorInheritedGroups) {
        this.editorInheritedGroups = editorInheritedGroups;
    }

    /**
     * @return the adminUsers
     */
    public String[] getAdminUsers() {
        return adminUsers;
    }

    /**
     * @param adminUsers the adminUsers to set
     */
    public void setAdminUsers(String[] adminUsers) {
        this.adminUsers = adminUsers;
    }

    /**
     * @return the adminGroups
     */
    public Long[] getAdminGroups() {
        return adminGroups;
    }

    /**
     * @param adminGroups the adminGroups to set
     */
    public void setAdminGroups(Long[] adminGroups) {
        this.adminGroups = adminGroups;
    }

    /**
     * @return the adminInheritedUsers
     */
    public String[] getAdminInheritedUsers() {
        return adminInheritedUsers;
    }

    /**
     * @param adminInheritedUsers the adminInheritedUsers to set
     */
    public void setAdminInheritedUsers(String[] adminInheritedUsers) {
        this.adminInheritedUsers = adminInheritedUsers;
    }

    /**
     * @return the adminInheritedGroups
     */
    public Long[] getAdminInheritedGroups() {
        return adminInheritedGroups;
    }

    /**
     * @param adminInheritedGroups the adminInheritedGroups to set
     */
    public void setAdminInheritedGroups(Long[] adminInheritedGroups) {
        this.adminInheritedGroups = adminInheritedGroups;
    }
}
