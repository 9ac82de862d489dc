package com.syrefen.towniemeeting.models;

import java.util.Date;

/**
 * Plain data holder for a scanned scavenger hunt code: the code, its type letter and when it was
 * scanned.
 */
public class QRCode {

    public String code;
    public String type;
    public Date scanned;
}
