/*
 * The service types of an integration point, each with the service interface and method that
 * call it; a type is found by its code.
 */
package kd.fi.fcc.common.enums;

/**
 * 集成点的服务接口类型，带其服务接口和服务方法
 */
public enum ServiceApiType {
    API("API", "IscApicService", "invoke");

    private final String type;
    private final String sInterface;
    private final String sMethod;

    ServiceApiType(String type, String sInterface, String sMethod) {
        this.type = type;
        this.sInterface = sInterface;
        this.sMethod = sMethod;
    }

    public String getType() {
        return type;
    }

    public String getsInterface() {
        return sInterface;
    }

    public String getsMethod() {
        return sMethod;
    }

    /**
     * 按类型编码取服务接口类型，没有时为 null
     */
    public static ServiceApiType getType(String code) {
        for (ServiceApiType value : values()) {
            if (value.type.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
