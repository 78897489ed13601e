package com.yahoo.sitebuilder;

/*synthetic*/ class Preferences$1 {
}
