/*
 * Base for actions run by an ActionService, giving each action its parent service and that
 * service's logger.
 */
package com.veldenia.service;

import org.slf4j.Logger;

public abstract class AbstractActionServiceAction<T extends ActionService> implements ActionService.Action {
    protected Logger _logger;
    protected T _parentService;

    public AbstractActionServiceAction(T parentService) {
        _parentService = parentService;
        _logger = _parentService.getLogger();
    }
}
