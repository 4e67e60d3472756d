package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;

/**
 * Shared part of the MQ routines that take an object descriptor (MQOD): reading the caller's
 * MQOD record into an MQIObjectDescriptor and writing the output fields back.
 *
 * Record fields, by element: 0 StrucId, 1 Version, 2 ObjectType, 3 ObjectName, 4 ObjectQMgrName,
 * 5 DynamicQName, 6 AlternateUserId, 7 RecsPresent, 8 KnownDestCount, 9 UnknownDestCount,
 * 10 InvalidDestCount, 11-14 record offsets and pointers, 15 AlternateSecurityId,
 * 16 ResolvedQName, 17 ResolvedQMgrName. A shorter (older version) record has only the leading
 * fields. Distribution-list records, which the record reaches by offset or pointer, are not read.
 */
public abstract class MQRoutineAbstract {

    /**
     * The elements of the caller's MQOD record; a group holding only another group is unwrapped.
     * Null when the parameter has no elements.
     */
    protected Object[] convertObjectDescriptorToArray(IDatatype objectDescriptor) {
        if (objectDescriptor == null)
            return null;
        Object[] elements = objectDescriptor.getElements();
        // Unwrapping repeats, so a record wrapped in two single-element groups is unwrapped twice.
        // It stops at a lone element that is not a group or has no elements of its own.
        while (elements != null && elements.length == 1 && elements[0] instanceof IDatatype
                && ((IDatatype) elements[0]).getElements() != null) {
            elements = ((IDatatype) elements[0]).getElements();
        }
        return elements;
    }

    /** Reads the input fields of the record into od. */
    protected void convertToObjectDescriptor(Object[] record, MQIObjectDescriptor od) {
        // StrucId is read without a length check, so the record needs at least one element.
        od.setStructureIdentifier(field(record, 0).toText());
        // The length bound lets an older, shorter record stop before fields it lacks. Version (1)
        // and elements past 6 are never read as input.
        for (int i = 2; i < record.length && i <= 6; i++) {
            IDatatype dt = field(record, i);
            switch (i) {
            case 2:
                od.setObjectType(dt.toInt());
                break;
            case 3:
                od.setObjectName(dt.toText());
                break;
            case 4:
                od.setQueueManagerName(dt.toText());
                break;
            case 5:
                od.setDynamicQueueName(dt.toText());
                break;
            case 6:
                od.setAlternateUserId(dt.toText());
                break;
            default:
                break;
            }
        }
    }

    /** Writes the output fields of od (names and destination counts) back into the record (MQOPEN). */
    protected void updateObjectDescriptorArray(Object[] record, MQIObjectDescriptor od) {
        // Starts at 3 and is bounded by the record length. A 10-element record gets both names and
        // elements 8 and 9, but InvalidDestCount (10) and the resolved names are not written.
        for (int i = 3; i < record.length; i++) {
            IDatatype dt = field(record, i);
            switch (i) {
            case 3:
                // A null name leaves the caller's field as it was rather than blanking it.
                if (od.getObjectName() != null)
                    dt.fromText(od.getObjectName());
                break;
            case 4:
                if (od.getQueueManagerName() != null)
                    dt.fromText(od.getQueueManagerName());
                break;
            case 8:
                dt.fromInt(od.getNumberOfLocalQueuesOpenedSuccessfully());
                break;
            case 9:
                dt.fromInt(od.getNumberOfRemoteQueuesOpenedSuccessfully());
                break;
            case 10:
                dt.fromInt(od.getNubmerOfQueuesFailedToOpen());
                break;
            case 16:
                if (od.getResolvedQueueName() != null)
                    dt.fromText(od.getResolvedQueueName());
                break;
            case 17:
                if (od.getResolvedQueueManagerName() != null)
                    dt.fromText(od.getResolvedQueueManagerName());
                break;
            default:
                break;
            }
        }
    }

    /** As updateObjectDescriptorArray (MQPUT1). */
    protected void updateObjectDescriptorValues(Object[] record, MQIObjectDescriptor od) {
        // MQPUT1 writes back the same output fields as MQOPEN.
        updateObjectDescriptorArray(record, od);
    }

    /**
     * An element that is not an IDatatype throws ClassCastException here.
     */
    private static IDatatype field(Object[] record, int i) {
        return (IDatatype) record[i];
    }
}
