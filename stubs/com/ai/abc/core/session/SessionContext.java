// Stand-in for the maker's framework (com.ai.abc), which no registry serves: only what this module calls.
package com.ai.abc.core.session;

public class SessionContext {

    private final String operatorId;
    private final String operatorName;
    private final String organizationId;

    public SessionContext(String operatorId, String operatorName, String organizationId) {
        this.operatorId = operatorId;
        this.operatorName = operatorName;
        this.organizationId = organizationId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getOrganizationId() {
        return organizationId;
    }
}
