/*
 * Holds the outcome of a single-layer query: a matching total, the returned record sets, a
 * returned count and a free-form custom response. The no-arg constructor starts with an empty
 * array and the copy constructor duplicates the array container. equals and hashCode cover all
 * four fields, so two results whose arrays hold equal elements compare equal.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <p>Title: QueryResult 类</p>
 *
 * <p>Description: 此类描述了单图层查询的结果信息。</p>
 *
 */
public class QueryResult implements Serializable {
    private static final long serialVersionUID = 9144341765992006935L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * 与查询条件相匹配的记录总数。
     */
    public int totalCount;

    /**
     * 实际返回的查询结果集。
     */
    public Recordset[] recordsets;

    /**
     * 用于自定义返回结果。
     */
    public String customResponse;

    /**
     * 实际返回的查询结果记录总数。
     */
    public int currentCount;

    /**
     * 无参构造函数
     */
    public QueryResult() {
        // Empty rather than null, so a freshly built result can be iterated without a null check;
        // the copy constructor still carries a null through if a caller set one.
        this.recordsets = new Recordset[0];
    }

    /**
     * 复制构造函数。
     * @param obj
     */
    public QueryResult(QueryResult obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", QueryResult.class.getName()));
        }
        
        this.totalCount = obj.totalCount;
        this.customResponse = obj.customResponse;
        this.currentCount = obj.currentCount;
        // Array clone is shallow: the copy gets its own array but shares the same Recordset
        // elements, so replacing an entry is independent while changes inside a shared Recordset
        // are seen by both.
        this.recordsets = obj.recordsets == null ? null : obj.recordsets.clone();
    }

    public int hashCode() {
        // HashCodeBuilder walks arrays element by element, matching EqualsBuilder's element-wise
        // array comparison in equals.
        return new HashCodeBuilder(91, 93)
                .append(totalCount)
                .append(recordsets)
                .append(customResponse)
                .append(currentCount)
                .toHashCode();
    }
    
    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof QueryResult)) {
            return false;
        }
        
        QueryResult o = (QueryResult) object;
        return new EqualsBuilder().append(totalCount, o.totalCount)
                .append(recordsets, o.recordsets)
                .append(customResponse, o.customResponse)
                .append(currentCount, o.currentCount)
                .isEquals();
    }
}
