package com.syvonix.lib.applet.modules.applet_scope;

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The scopes one API call needs. Java, as callers use both the {@code alwaysRequest} property and
 * {@code setAlwaysRequest(...)}.
 */
public class ScopeRequest {

    /**
     * Scopes asked again on each use even when a decision is stored.
     */
    public static final Collection<String> defaultAlwaysRequestScopeNames =
            Collections.singletonList("scope.userInfo");

    private final List<AppletScopeBean> requestScopeList = new ArrayList<>();

    /**
     * Ask even when a decision is stored.
     */
    private boolean alwaysRequest;

    public ScopeRequest addScope(String scope) {
        AppletScopeBean bean = AppletScopeBean.getBean(scope);
        requestScopeList.add(bean != null ? bean : new AppletScopeBean(scope));
        return this;
    }

    public List<AppletScopeBean> getRequestScopeList() {
        return requestScopeList;
    }

    public boolean getAlwaysRequest() {
        return alwaysRequest;
    }

    public void setAlwaysRequest(boolean alwaysRequest) {
        this.alwaysRequest = alwaysRequest;
    }
}
