package com.torneno.ps.plugins.contenttools;

import com.torneno.suiteapi.content.ContentConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The implementation of the RoleMaps used by Set Folder Security Fns
 */

public class SingleTypeRoleMap<T> {

    /**
     * allPeople holds every member of every role, repeats included, and addToRoleWithoutDupl
     * checks against it.
     */
    private HashMap<String, T[]> roleMap = new HashMap<String, T[]>();
    private ArrayList<T> allPeople = new ArrayList<T>();


    /**
     * Takes a list of people and adds them to the role map. All people must be
     * of the same data type
     *
     * @param role
     * @param listOfPeople
     */
    public void addToRole(String role, T[] listOfPeople) {

        // A null list is ignored. The first add to a role creates it, because combineArrays copies
        // the list when the current value is null.
        if (listOfPeople != null){
            T[] currentPeople = roleMap.get(role);
            roleMap.put(role, SetFolderSecurityUtils.combineArrays(currentPeople, listOfPeople));
            allPeople.addAll(Arrays.asList(listOfPeople));
        }
    }
    
    
    
    /**
     * Takes a list of people and adds only uniques to the role map. All people must be
     * of the same data type. Does not check for dupes withing the array.
     *
     * @param role
     * @param listOfPeople
     */
    public void addToRoleWithoutDupl(String role, T[] listOfPeople, T[] typeArray) {
        
        // Drops anyone already in any role. A null list becomes null, which addToRole ignores.
        listOfPeople = SetFolderSecurityUtils.difference(listOfPeople, allPeople, typeArray);
        addToRole(role, listOfPeople);
    }

    /**
     * Removes a list of people from all the roles in the roleMap. All people
     * must be of the same data type
     *
     * @param arrayToRemove
     */
    public void removeFromAllRoles(T[] arrayToRemove, T[] typeArray) {

        // arrayToRemove must not be null.
        ArrayList<T> listToRemove = new ArrayList<T>(Arrays.asList(arrayToRemove));

        for (String currentRole : roleMap.keySet()) {

            T[] currentPeople = roleMap.get(currentRole);

            currentPeople = SetFolderSecurityUtils.difference(currentPeople, listToRemove, typeArray);

            // Only existing keys get new values, so the key set being iterated does not change.
            roleMap.put(currentRole, currentPeople);
        }
        
        // Rebuilt so that removed people can be added again through addToRoleWithoutDupl.
        refreshAllPeople();

    }

    /**
     * Copy a particular role from a copyMap add to the roleMap preserving any
     * existing members in the roleMap
     *
     * @param copyMap
     * @param roleToCopy
     */
    public void copyRole(SingleTypeRoleMap<T> copyMap, String roleToCopy) {

        // A role missing from copyMap gives null, which addToRole ignores.
        T[] peopleToCopy = copyMap.getRole(roleToCopy);

        addToRole(roleToCopy, peopleToCopy);
    }

    /**
     * Copy all roles from a copyMap add to the roleMap preserving any existing
     * members in the roleMap
     *
     * @param copyMap
     */
    public void copyAllRoles(SingleTypeRoleMap<T> copyMap) {

        // Only roles in ROLE_MAP_ROLES are copied; any other keys in copyMap are skipped.
        for (String roleName : ContentConstants.ROLE_MAP_ROLES){
            copyRole(copyMap, roleName);
        }      
        
        
    }

    /**
     * Get an array of the members of a particular role
     *
     * @param role
     * @return
     */
    public T[] getRole(String role) {
        // Returns the stored array itself, or null for a role never added.
        return roleMap.get(role);
    }

    /*
     * Updated the allPeople attribute by finding
     * all the people across all roles
     */
    private void refreshAllPeople(){
        ArrayList<T[]> allRoles = new ArrayList<T[]>(roleMap.values());
        allPeople = new ArrayList<T>();
        for (T[] peopleInRole : allRoles){
            allPeople.addAll(Arrays.asList(peopleInRole));
        }
    }
    

    /**
     * @return the roleMap
     */
    public HashMap<String, T[]> getRoleMap() {
        // The map is live: changes made through it are not reflected in allPeople.
        return roleMap;
    }

    public ArrayList<T> getAllPeople(){
        return allPeople;
    }

    /* USED WHEN DEBUGGING */
    @Override
    public String toString() {
        return roleMap.toString();
    }
    
    
    
    

}
