// Stand-in for the platform: an entity or entry type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();
}
