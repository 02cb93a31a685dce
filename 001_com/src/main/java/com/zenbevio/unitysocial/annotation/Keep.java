package com.zenbevio.unitysocial.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Keep marker: the types and methods it marks are reached by reflection and must keep their names.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Keep
{
}
