/*
 * Single-method interface through which an implementing component is handed a ComponentContext.
 */
package com.torrerio.services.components;

/**
 * 需要得到组件环境的组件实现此接口。
 */
public interface ComponentContextAware {

    void setComponentContext(ComponentContext componentContext);
}
