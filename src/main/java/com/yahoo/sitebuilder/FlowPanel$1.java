package com.yahoo.sitebuilder;

/* synthetic */ class FlowPanel$1 {
}
