/*
 * Stand-in for the platform's serializer options. The stand-in's records carry no entity state
 * and no type, so only the complex and collection options change the output.
 */
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    boolean includeComplexProperty = true;
    boolean includeCollectionProperty = true;

    public void setIncludeDataEntityState(boolean include) {
    }

    public void setIncludeComplexProperty(boolean include) {
        includeComplexProperty = include;
    }

    public void setIncludeCollectionProperty(boolean include) {
        includeCollectionProperty = include;
    }

    public void setIncludeType(boolean include) {
    }
}
