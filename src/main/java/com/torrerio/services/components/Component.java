package com.torrerio.services.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Component表示一个服务的组件。
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Component {
	
    /**
     * 组件的标识。
     * 
     */
	String type();
    
    /**
     * 数据读取提供者类的数组。
     * 
     */
	Class[] providerTypes() default {};
    
    /**
     * 组件是否可选。
     * 
     */
    boolean optional() default false;

    /**
     * 名称映射的实现类。
     * 
     */
	Class<? extends NameMapping> nameMapping() default DefaultNameMapping.class;

    /**
     * 摘要映射的实现类。
     * 
     */
	Class<? extends DigestMapping> digestMapping() default DefaultDigestMapping.class;
}
