package com.torneno.ps.plugins.contenttools;

import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.process.TypedVariableUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Contains common functions used by multiple Set Folder Security Functions
 *
 */
public class SetFolderSecurityUtils {

    /**
     * Combines 2 arrays into 1 preserving all contents from both arrays.
     *
     * @param arr1
     * @param arr2
     * @return the combined array, or null if both arrays are null
     */
    public static final <T> T[] combineArrays(T[] arr1, T[] arr2) {
        // Always returns a new array and never one of the inputs; both null gives null. For
        // example, [a, b] and [b] give [a, b, b], keeping duplicates.
        T[] combined = null;
        
        if (arr1 == null || arr2 == null){
            if( arr1 != null && arr2 == null){
                combined = Arrays.copyOf(arr1, arr1.length); 
            }
            
            else if ( arr2 != null && arr1 == null){
                combined = Arrays.copyOf(arr2, arr2.length);
            }
            
        }
        
        
        else {
            combined = Arrays.copyOf(arr1, arr1.length + arr2.length);  
            System.arraycopy(arr2, 0, combined, arr1.length, arr2.length);
        }
        
        return combined;
    }
    
    // Returns the items of arrayToClean that are not in itemsToRemove
    public static final <T> T[] difference(T[] arrayToClean, ArrayList<T> itemsToRemove, T[] typeArray){
        
        if (arrayToClean == null){
            return null;
        }
        
        ArrayList<T> arrayWithoutDupl = new ArrayList<T>();

        for (T itemToCheck : arrayToClean){
            if (itemsToRemove.contains(itemToCheck) == false){
                arrayWithoutDupl.add(itemToCheck);
            }
        }
                
        return arrayWithoutDupl.toArray(typeArray);

    }

    /**
     * Decodes the people objects, ignoring null entries.
     *
     * @param people_
     * @return the decoded people
     */
    public static TypedVariableUtils.People decodePeopleObjects(LocalObject[] people_) {

        // A null input is treated as empty. The first pass counts entries so the array can be
        // sized exactly; for example, [a, null, b] becomes [a, b].
        if (people_ == null) {
            people_ = new LocalObject[0];
        }

        // Filter out nulls
        int newLength = 0;
        for (int i = 0; i < people_.length; i++) {
            newLength += ((people_[i] != null) ? 1 : 0);
        }
        LocalObject[] nonNullPeople = new LocalObject[newLength];

        int j = 0;
        for (int i = 0; i < people_.length; i++) {
            if (people_[i] != null) {
                nonNullPeople[j++] = people_[i];
            }
        }

        return TypedVariableUtils.decodePeopleObjects(nonNullPeople);
    }

}
