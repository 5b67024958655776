package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A configuration object that the cluster replicates and persists in serialised form, such as
 * a topic view or the security store.
 */
@Immutable
public final class SerialisedObject {

    private final SerialisedKey key;
    private final String creator;
    private final IBytes serialisedForm;

    /**
     * Constructor.
     *
     * @param key the key: the object's type and name
     * @param creator the encoded principal that created the object, or an empty string
     * @param serialisedForm the object, serialised
     */
    public SerialisedObject(SerialisedKey key, String creator, IBytes serialisedForm) {
        this.key = key;
        this.creator = creator;
        this.serialisedForm = serialisedForm;
    }

    /**
     * @return the key
     */
    public SerialisedKey getKey() {
        return key;
    }

    /**
     * @return the object's type
     */
    public SerialisedKey.Type getType() {
        return key.getType();
    }

    /**
     * @return the object's name
     */
    public String getName() {
        return key.getName();
    }

    /**
     * @return the encoded principal that created the object, or an empty string
     */
    public String getCreator() {
        return creator;
    }

    /**
     * @return the object, serialised
     */
    public IBytes getSerialisedForm() {
        return serialisedForm;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SerialisedObject)) {
            return false;
        }
        final SerialisedObject other = (SerialisedObject) obj;
        return key.equals(other.key) && creator.equals(other.creator) && serialisedForm.equalBytes(other.serialisedForm);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + creator.hashCode();
    }

    @Override
    public String toString() {
        return "SerialisedObject[" + key + ", creator=" + creator + ", " + serialisedForm.length() + " bytes]";
    }
}
