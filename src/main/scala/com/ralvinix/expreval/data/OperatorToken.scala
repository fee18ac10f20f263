package com.ralvinix.expreval.data
