/*
 * Four enum constants matching the user search fields that getUsersMaxRows distinguishes.
 */
package com.pelrara.sync.admin.dao.db2;

enum UsersV {
    username,
    ustate,
    fmailserver,
    fmailfile;
}
