package com.typesafe.atmos.trace;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;

import play.api.libs.iteratee.Enumeratee;
import play.api.libs.iteratee.Iteratee;
import play.api.mvc.RequestHeader;
import play.core.Router;

/**
 * The members that ajc's weaving of the other aspects would have added to Play and Netty types.
 * Each body hands on to those aspects' statics; the load-time weaver applies them.
 */
public aspect TraceMembersAspect {
    declare parents: Iteratee implements IterateeTag, TraceInfo;
    declare parents: Enumeratee implements EnumerateeTag;

    // RequestHeader: the generation-start flag

    private boolean RequestHeader.generationStartSent;

    public boolean RequestHeader.ajc$interFieldGet$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent() {
        return generationStartSent;
    }

    public void RequestHeader.ajc$interFieldSet$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent(boolean sent) {
        generationStartSent = sent;
    }

    public boolean RequestHeader.atmos$generationStartSent() {
        return ActionTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$atmos$generationStartSent(this);
    }

    public void RequestHeader.atmos$generationStartSent(boolean sent) {
        ActionTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$atmos$generationStartSent(this, sent);
    }

    after(RequestHeader header) returning: initialization(RequestHeader.new(..)) && this(header) {
        ActionTraceAspect.ajc$interFieldInit$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent(header);
    }

    // Enumeratee: the tag

    private EnumerateeTagData Enumeratee.tag;

    public EnumerateeTagData Enumeratee.ajc$interFieldGet$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag() {
        return tag;
    }

    public void Enumeratee.ajc$interFieldSet$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(EnumerateeTagData data) {
        tag = data;
    }

    public EnumerateeTagData Enumeratee.atmos$tag() {
        return EnumerateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$tag(this);
    }

    public void Enumeratee.atmos$tag(EnumerateeTagData data) {
        EnumerateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$tag(this, data);
    }

    public void Enumeratee.atmos$setChunking() {
        EnumerateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$setChunking(this);
    }

    public boolean Enumeratee.atmos$chunking() {
        return EnumerateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$chunking(this);
    }

    public EnumerateeTagData Enumeratee.tag() {
        return EnumerateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$tag(this);
    }

    after(Enumeratee enumeratee) returning: initialization(Enumeratee.new(..)) && this(enumeratee) {
        EnumerateeTraceAspect.ajc$interFieldInit$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(enumeratee);
    }

    // Iteratee: the tag and the info

    private IterateeTagData Iteratee.tag;
    private IterateeInfo Iteratee.info;

    public IterateeTagData Iteratee.ajc$interFieldGet$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag() {
        return tag;
    }

    public void Iteratee.ajc$interFieldSet$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(IterateeTagData data) {
        tag = data;
    }

    public IterateeInfo Iteratee.ajc$interFieldGet$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info() {
        return info;
    }

    public void Iteratee.ajc$interFieldSet$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(IterateeInfo data) {
        info = data;
    }

    public IterateeTagData Iteratee.atmos$tag() {
        return IterateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$tag(this);
    }

    public void Iteratee.atmos$tag(IterateeTagData data) {
        IterateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$tag(this, data);
    }

    public void Iteratee.atmos$setChunking() {
        IterateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$setChunking(this);
    }

    public boolean Iteratee.atmos$chunking() {
        return IterateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$chunking(this);
    }

    public IterateeTagData Iteratee.tag() {
        return IterateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$tag(this);
    }

    public IterateeInfo Iteratee.atmos$info() {
        return IterateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$info(this);
    }

    public void Iteratee.atmos$info(IterateeInfo data) {
        IterateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$info(this, data);
    }

    public Info Iteratee.info() {
        return IterateeTraceAspect.ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$info(this);
    }

    after(Iteratee iteratee) returning: initialization(Iteratee.new(..)) && this(iteratee) {
        IterateeTraceAspect.ajc$interFieldInit$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(iteratee);
        IterateeTraceAspect.ajc$interFieldInit$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(iteratee);
    }

    // Netty: the channel's trace context and the decoder's deferred data

    private TraceContext Channel.traceContext;

    public TraceContext Channel.atmos$context() {
        return traceContext;
    }

    public void Channel.atmos$context(TraceContext context) {
        traceContext = context;
    }

    private NettyTrace.DeferredData HttpRequestDecoder.deferredData;

    public NettyTrace.DeferredData HttpRequestDecoder.atmos$deferredData() {
        return deferredData;
    }

    public void HttpRequestDecoder.atmos$deferredData(NettyTrace.DeferredData data) {
        deferredData = data;
    }

    // Router.HandlerDef: the six values

    public static String Router.HandlerDef.ajc$get$controller(Router.HandlerDef def) {
        return def.controller;
    }

    public static String Router.HandlerDef.ajc$get$method(Router.HandlerDef def) {
        return def.method;
    }

    public static Class<?>[] Router.HandlerDef.ajc$get$parameterTypes(Router.HandlerDef def) {
        return def.parameterTypes;
    }

    public static String Router.HandlerDef.ajc$get$verb(Router.HandlerDef def) {
        return def.verb;
    }

    public static String Router.HandlerDef.ajc$get$comments(Router.HandlerDef def) {
        return def.comments;
    }

    public static String Router.HandlerDef.ajc$get$path(Router.HandlerDef def) {
        return def.path;
    }
}
