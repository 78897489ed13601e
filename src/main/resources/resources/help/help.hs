<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN"
         "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<!--
  Help set of the program, loaded by ApplicationFrame.getHelpSet from /resources/help/help.hs.
  HelpPane shows the navigator view "TOP" as the table of contents and builds its
  SBHelpSearchNavigator on the view "Search". The search database JavaHelpSearch is built into
  target/classes/resources/help/ by the Maven build (the JavaHelp indexer over topics/).
-->
<helpset version="2.0">
  <title>Site Editor Help</title>
  <maps>
    <homeID>getting.started</homeID>
    <mapref location="map.jhm"/>
  </maps>
  <view>
    <name>TOP</name>
    <label>Contents</label>
    <type>javax.help.TOCView</type>
    <data>toc.xml</data>
  </view>
  <view>
    <name>Search</name>
    <label>Search</label>
    <type>javax.help.SearchView</type>
    <data engine="com.sun.java.help.search.DefaultSearchEngine">JavaHelpSearch</data>
  </view>
</helpset>
