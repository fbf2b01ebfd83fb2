/*
 * Caches one value through a Reference whose kind the subclass chooses. Whenever the reference is
 * missing, cleared by the collector or dropped by release(), the value is rebuilt with create().
 */
package com.dalvolin.husubao.resource;

import java.lang.ref.Reference;

public abstract class ReferenceHolder<T> extends ResourceHolder<T> {

    private Reference<T> reference = null;

    private T load() {
        T result = create();
        reference = toReference(result);
        return result;
    }

    /**
     * 创建资源
     */
    abstract protected T create();

    @Override
    public T get() {
        T result;
        if (reference == null) {
            // Reached on the first call and on the first call after release().
            result = load();
        } else {
            result = reference.get();
            // Either the collector cleared the value or create() returned null earlier; in both
            // cases a fresh value is built.
            if (result == null) {
                result = load();
            }
        }
        return result;
    }

    /**
     * 将资源转换成泛型引用类型
     *
     * @param resource 资源对象
     * @return 泛型引用类型
     */
    protected abstract Reference<T> toReference(T resource);

    @Override
    public void release() {
        if (reference != null) {
            // Clearing first drops the value even for other code that still holds this Reference
            // object.
            reference.clear();
            reference = null;
        }
    }

}
